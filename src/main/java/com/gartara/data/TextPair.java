/*
 * Two strings, stored under the first one as key.
 */
package com.gartara.data;

public class TextPair extends DbEntity<TextPair> {
    public String first;
    public String second;

    /**
     * Returns this for chaining; changing first also changes the key, so delete a saved pair
     * before altering it.
     */
    public TextPair setValues(String first, String second) {
        this.first = first;
        this.second = second;
        return this;
    }

    public TextPair(String first, String second) {
        super(TextPair.class);
        this.first = first;
        this.second = second;
    }

    public TextPair() {
        super(TextPair.class);
    }

    @Override
    public String getKey() {
        return first;
    }
}
