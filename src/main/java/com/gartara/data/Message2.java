/*
 * A message with a read flag and a note, stored by SnappyStorage under its objectId. Both
 * constructors pass Message2.class, so entityClass is set, which save and delete need to build the
 * key.
 */
package com.gartara.data;

public class Message2 extends DbEntity<Message2> {
    public String objectId;
    public String title;
    public String body;
    public boolean read;
    public String note;

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Message2(String objectId, String title, String body, boolean read, String note) {
        super(Message2.class);
        this.objectId = objectId;
        this.title = title;
        this.body = body;
        this.read = read;
        this.note = note;
    }

    public Message2() {
        super(Message2.class);
    }

    /**
     * Messages with equal objectId map to the same key, "message2-" plus that id.
     */
    @Override
    public String getKey() {
        return objectId;
    }
}
