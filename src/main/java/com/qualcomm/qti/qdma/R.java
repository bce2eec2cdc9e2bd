package com.qualcomm.qti.qdma;

/**
 * Wrapper class for Resource of the Java project
 */
public final class R {

    public static final class xml {
        public static final int initial_config = 2130903040;

        public static final int network_security_config = 2130903041;
    }

    public static final class string {
        public static final int EmbargoedMcc = 2130837504;
        public static final int EmbargoedSID = 2130837505;

        public static final int STR_APP_NAME = 2130837506;

        public static final int STR_ON_UNCAUGHT_EXCEPTION_CLEAN_STATES = 2130837507;
        public static final int STR_ON_UNCAUGHT_EXCEPTION_CLOSE_APPLICATION = 2130837508;
        public static final int STR_ON_UNCAUGHT_EXCEPTION_TERMINATE_SESSION = 2130837509;

        public static final int STR_TURN_ON_DEBUGGING_LOG = 2130837510;

    }

    public static final class drawable {

        public static final int icon = 2130771968;

        public static final int qualcomm_logo = 2130771969;
    }
}
