// Stand-in for SnappyDB (published only as an AAR with native code): a sorted key store kept in a
// pure-Java LevelDB under the app's files dir, its values written by Kryo.
package com.snappydb;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.Options;
import org.iq80.leveldb.impl.Iq80DBFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DB {
    private final File dir;
    private final org.iq80.leveldb.DB store;
    private final Kryo kryo = new Kryo();

    DB(File dir) throws IOException {
        this.dir = dir;
        store = Iq80DBFactory.factory.open(dir, new Options().createIfMissing(true));
        kryo.setRegistrationRequired(false);
    }

    public synchronized void put(String key, Object value) throws SnappydbException {
        Output output = new Output(256, -1);
        kryo.writeObject(output, value);
        store.put(bytes(key), output.toBytes());
    }

    public synchronized <T> T getObject(String key, Class<T> className) throws SnappydbException {
        byte[] data = store.get(bytes(key));
        if (data == null) {
            throw new SnappydbException("Key not found: " + key);
        }
        return kryo.readObject(new Input(data), className);
    }

    public synchronized boolean exists(String key) throws SnappydbException {
        return store.get(bytes(key)) != null;
    }

    public synchronized void del(String key) throws SnappydbException {
        store.delete(bytes(key));
    }

    /** Keys that start with the prefix, in sorted order. */
    public synchronized String[] findKeys(String prefix) throws SnappydbException {
        List<String> keys = new ArrayList<>();
        try (DBIterator iterator = store.iterator()) {
            for (iterator.seek(bytes(prefix)); iterator.hasNext(); ) {
                String key = new String(iterator.next().getKey(), StandardCharsets.UTF_8);
                if (!key.startsWith(prefix)) {
                    break;
                }
                keys.add(key);
            }
        } catch (IOException e) {
            throw new SnappydbException(e);
        }
        return keys.toArray(new String[0]);
    }

    public int countKeys(String prefix) throws SnappydbException {
        return findKeys(prefix).length;
    }

    /**
     * Snapshots the matching keys now, while SnappyDB's iterator walks the store lazily.
     */
    public KeyIterator findKeysIterator(String prefix) throws SnappydbException {
        return new KeyIterator(findKeys(prefix));
    }

    /** Closes the store and deletes its files. */
    public synchronized void destroy() throws SnappydbException {
        try {
            store.close();
            Iq80DBFactory.factory.destroy(dir, new Options());
        } catch (IOException e) {
            throw new SnappydbException(e);
        }
    }

    private static byte[] bytes(String key) {
        return key.getBytes(StandardCharsets.UTF_8);
    }
}
