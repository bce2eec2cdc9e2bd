package com.qualcomm.qti.qdma.util;

import java.io.Serializable;

/**
 * One PersistentStore entry: a stored object and the UID it is kept under.
 */
public class DBObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private long objectUID = 0;
    private Object object = null;

    public DBObject() {
    }

    public void initDBObject(long uid, Object obj) {
        objectUID = uid;
        object = obj;
    }

    public long getObjectUID() {
        return objectUID;
    }

    public Object getObject() {
        return object;
    }
}
