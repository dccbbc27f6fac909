/*
 * Persists DbEntity objects in one SnappyDB database under keys made of the lower-cased class
 * simple name, a "-" and the entity's getKey; a Message2 with objectId "abc" is stored as
 * "message2-abc". Per-class reads, counts and deletes work by listing keys with that class prefix.
 * The database handle is static and opened by the first getInstance call. Operations catch
 * SnappydbException, log it and fall back to an empty or null result.
 */
package com.gartara.data;

import android.content.Context;

import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.KeyIterator;
import com.snappydb.SnappydbException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SnappyStorage implements Serializable {
    /**
     * Shared by all callers; set only when the constructor's open succeeds.
     */
    private static DB db;
    public static SnappyStorage instance;

    private SnappyStorage(Context context) {
        try {
            db = DBFactory.open(context, "dbmotaxista");
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
    }

    private SnappyStorage() {
    }

    public static void destroy() {
        try {
            if (db != null) {
                db.destroy();
            }
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lazily creates the single instance; the first call's context opens the database, and later
     * contexts are ignored.
     */
    public static SnappyStorage getInstance(Context context) {
        if (instance == null) {
            instance = new SnappyStorage(context);
        }

        return instance;
    }

    public <T> ArrayList<T> getAll(Class<T> tClass) {
        ArrayList result = new ArrayList<>();

        try {
            // Because of the trailing "-", class "message" never picks up "message2-..." keys.
            String[] keys = db.findKeys(tClass.getSimpleName().toLowerCase() + "-");

            for (String key : keys) {
                result.add(db.getObject(key, tClass));
            }
        } catch (SnappydbException e) {
            e.printStackTrace();
        }

        return result;
    }

    public <T> T getById(Class<T> tClass, String key) {
        T object = null;

        try {
            object = db.getObject(buildKeyWithId(tClass, key), tClass);
        } catch (SnappydbException e) {
            e.printStackTrace();
        }

        return object;
    }

    public <T> void save(T object) {
        // The object must extend DbEntity, or the cast throws ClassCastException.
        String key = buildKey(((DbEntity) object).entityClass, object);

        try {
            db.put(key, object);
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deleting first means the value is written again under the object's current key.
     */
    public <T> void replace(T object) {
        delete(object);
        save(object);
    }

    /**
     * Returns false only when the key is confirmed absent; otherwise it returns true, including
     * when a SnappydbException was caught.
     */
    public <T> boolean delete(T object) {
        String key = buildKey(((DbEntity) object).entityClass, object);

        try {
            if (!db.exists(key)) {
                return false;
            }

            db.del(key);
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
        return true;
    }

    public <T> boolean deleteById(Class<T> tClass, String id) {
        String key = buildKeyWithId(tClass, id);

        try {
            if (!db.exists(key)) {
                return false;
            }

            db.del(key);
        } catch (SnappydbException e) {
            e.printStackTrace();
        }
        return true;
    }

    public <T> Boolean deleteAll(Class<T> tClass) {
        KeyIterator keyIterator = null;

        try {
            String prefix = tClass.getSimpleName().toLowerCase() + "-";
            keyIterator = db.findKeysIterator(prefix);

            // Keys are read one at a time, the prefix check stops at the first key outside the
            // class, and the iterator is closed on both the normal and the exception path.
            while (keyIterator.hasNext()) {
                String key = keyIterator.next(1)[0];

                if (!key.startsWith(prefix)) {
                    break;
                }

                db.del(key);
            }

            keyIterator.close();
        } catch (SnappydbException e) {
            if (keyIterator != null) {
                keyIterator.close();
            }
            e.printStackTrace();
        }

        return true;
    }

    public <T> int count(Class<T> tClass) {
        int result = 0;
        try {
            result = db.countKeys(tClass.getSimpleName().toLowerCase() + "-");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The caller owns the returned iterator and must close it; it is null if the lookup failed.
     */
    public <T> KeyIterator keyIterator(Class<T> tClass) {
        KeyIterator result = null;

        try {
            result = db.findKeysIterator(tClass.getSimpleName().toLowerCase() + "-");
        } catch (SnappydbException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Uses the key exactly as given, without the class prefix that getById adds.
     */
    public <T> T getByRawKey(Class<T> tClass, String key) {
        T object = null;

        try {
            object = db.getObject(key, tClass);
        } catch (SnappydbException e) {
            e.printStackTrace();
        }

        return object;
    }

    public <T> List<T> getFiltered(Class<T> tClass, Predicate<T> tPredicate) {
        // Loads the whole class into memory before CollectionUtils.select runs.
        List<T> data = getAll(tClass);

        data = (List) CollectionUtils.select(data, tPredicate);

        return data;
    }

    private <T> String buildKey(Class<T> tClass, T object) {
        return tClass.getSimpleName().toLowerCase(Locale.getDefault()) + "-" + ((DbEntity) object).getKey();
    }

    private String buildKeyWithId(Class tClass, String id) {
        return tClass.getSimpleName().toLowerCase(Locale.getDefault()) + "-" + id;
    }
}
