/*
 * Base for stored entities: entityClass and getKey form each SnappyStorage key.
 */
package com.gartara.data;

public abstract class DbEntity<T> {
    public transient Class<T> entityClass;

    public DbEntity(Class<T> tClass) {
        entityClass = tClass;
    }

    public abstract String getKey();
}
