/*
 * Groups Android permission name strings as constants in a nested permission class, so callers can
 * use one field instead of repeating the string literal.
 */
package com.qualcomm.qti.qdma;

/**
 * Class to abstract the all defines into one clean interface.
 *
 */
public final class Manifest {

    public static final class permission {
        public static final String QCCUI =
                "com.qti.qcc.permission.QCCUI";
        public static final String QDMA =
                "com.qualcomm.qti.qdma.permission.QDMA";

        public static final String write =
                "com.qualcomm.qti.smq.feedback.providers.write";
        public static final String VENDOR_QCC = "com.qti.qcc.permission.VENDOR_QCC";
        public static final String QCCAUTHMGR =
                "com.qualcomm.qti.qccauthmgr.permission.QCCAUTHMGR";

    }
}
