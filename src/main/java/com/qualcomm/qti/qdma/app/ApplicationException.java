/*
 * Checked exception that carries an integer error code alongside the usual message; callers read
 * the code through code() to tell failure kinds apart.
 */
package com.qualcomm.qti.qdma.app;

public class ApplicationException extends Exception {

    /**
     * Stays ERROR (0) when built by a constructor without a code, so code() always returns a
     * defined value.
     */
    private int code = ERROR;

    // All QDMA Exceptions
    public static final int ERROR = 0;

    /**
     * Specific codes run from 201 to 216; any value other than 0 was passed to one of the
     * constructors that take a code.
     */
    public static final int INVALID_PARAMETERS = 201;

    public static final int MEMORY_ERROR = 202;

    public static final int INVALID_REQUEST = 203;

    public static final int NOT_SERIALIZABLE_OBJECT = 204;

    public static final int DB_OBJECT_INIT_FAILED = 205;

    public static final int DB_OBJECT_GET_FAILED = 206;

    public static final int PERSISTENT_STORE_COMMIT_FAILED = 207;

    public static final int PERSISTENT_STORE_OPEN_FAILED = 208;

    public static final int PERSISTENT_STORE_CLOSE_FAILED = 209;

    public static final int INVALID_URL = 210;

    public static final int IO_EXCEPTION = 211;

    public static final int INVALID_DECRIPTOR = 212;

    public static final int PERSISTENT_STORE_REPLACE_FAILED = 213;

    public static final int PERSISTENT_STORE_REMOVE_FAILED = 214;

    public static final int PERSISTENT_STORE_GET_FAILED = 215;

    public static final int PERSISTENT_STORE_ADD_FAILED = 216;

    public ApplicationException() {
        super();
    }

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(int code) {
        super();
        this.code = code;
    }

    public ApplicationException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int code() {
        return this.code;
    }
}
