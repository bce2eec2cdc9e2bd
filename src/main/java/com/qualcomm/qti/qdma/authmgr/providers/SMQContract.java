package com.qualcomm.qti.qdma.authmgr.providers;

import android.content.ContentResolver;
import android.content.UriMatcher;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines the provider authority, the content URIs and MIME types of each table, and the integer
 * codes URI_MATCHER returns for each path. The static block registers the four table paths plus
 * two join paths; codes 1, 3, 4 and 5 name tables, 6 and 7 joins, and no path uses 2. It also
 * names the method strings that the provider's call() accepts.
 */
public final class SMQContract {
    public static final String AUTHORITY = "com.qti.smq.Feedback.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * Paths not registered in the static block match as NO_MATCH (-1).
     */
    public static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    // LIST of Methods call with ContentResolver call.
    public static final String KILL_ALL_COLLECTORS = "KILL_ALL";
    public static final String KILL_COLLECTORS = "KILL_COLLECTORS";
    public static final String TURNON_COLLECTORS = "TURNON_COLLECTORS";
    public static final String RM_ISVAPP = "RM_ISVAPP";

    public static final int ENABLED_TYPE_ISV = 1;
    public static final int ENABLED_TYPE_SERVER= 2;

    /**
     * Join codes have no table name in UriHelper and no MIME type in getType.
     */
    public static final int TABLE_JOIN_ISVAPP_LICENSE = 6;
    public static final int TABLE_JOIN_ISVAPP_COLLECTOR = 7;

    public static final class SMQSettingsContract implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(SMQContract.CONTENT_URI, SMQSettingsSchema.SMQ_SETTINGS_TBL);

        // The MIME type of "CONTENT_URI" providing a directory
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + SMQSettingsSchema.SMQ_SETTINGS_TBL;

        public static final int TABLE_CODE = 1;

        public static final String COL_KEY = SMQSettingsSchema.COL_KEY;
        public static final String COL_VALUE = SMQSettingsSchema.COL_VALUE;

        public static final String[] PROJECTION_ALL = { _ID, COL_KEY, COL_VALUE };

    }


    /**
     * Contract for the license table IsvLicenseTbl.
     */
    public static final class SMQPfmOwnerContract implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(SMQContract.CONTENT_URI, SMQSettingsSchema.LICENSE_TBL);

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + SMQSettingsSchema.LICENSE_TBL;

        public static final int TABLE_CODE = 3;

        public static final String COL_LICENSE_SN = SMQSettingsSchema.KEY_LICENSE_SN;
        public static final String COL_IVS_INFO = SMQSettingsSchema.KEY_IVS_INFO;
        public static final String COL_FID = SMQSettingsSchema.KEY_FEATURE_ID;
        public static final String COL_OPTIN_TYPE = SMQSettingsSchema.KEY_OPTIN_TYPE;
        public static final String COL_CREATED_AT = SMQSettingsSchema.KEY_CREATED_AT;
        public static final String COL_EXPIRATION = SMQSettingsSchema.KEY_EXPIRATION;

        public static final String[] PROJECTION_ALL = { _ID, COL_LICENSE_SN, COL_IVS_INFO, COL_OPTIN_TYPE,
                COL_FID, COL_CREATED_AT, COL_EXPIRATION };

    }


    /**
     * Contract for the Collectors table; it declares no column constants.
     */
    public static final class SMQPfmCollectorsContract implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(SMQContract.CONTENT_URI, SMQSettingsSchema.COLLECTORS_TBL);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + SMQSettingsSchema.COLLECTORS_TBL;

        public static final int TABLE_CODE = 4;

    }


    /**
     * Contract for the IsvAppTbl table.
     */
    public static final class SMQPfmIsvAppsContract implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(SMQContract.CONTENT_URI, SMQSettingsSchema.ISVAPP_TBL);
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + SMQSettingsSchema.ISVAPP_TBL;

        public static final int TABLE_CODE = 5;
    }


    static {
        // Each path is registered without a wildcard segment, so an item URI such as
        // .../Collectors/5 does not match and is treated as unknown.
        URI_MATCHER.addURI(AUTHORITY, SMQSettingsSchema.SMQ_SETTINGS_TBL,
                SMQSettingsContract.TABLE_CODE);
        URI_MATCHER.addURI(AUTHORITY, SMQSettingsSchema.LICENSE_TBL,
                SMQPfmOwnerContract.TABLE_CODE);
        URI_MATCHER.addURI(AUTHORITY, SMQSettingsSchema.COLLECTORS_TBL,
                SMQPfmCollectorsContract.TABLE_CODE);
        URI_MATCHER.addURI(AUTHORITY, SMQSettingsSchema.ISVAPP_TBL,
                SMQPfmIsvAppsContract.TABLE_CODE);
        URI_MATCHER.addURI(AUTHORITY, SMQSettingsSchema.LICENSE_APP_JOIN_TBL,
                TABLE_JOIN_ISVAPP_LICENSE);
        URI_MATCHER.addURI(AUTHORITY, SMQSettingsSchema.COLLECTOR_ISVAPP_JOIN_TBL,
                TABLE_JOIN_ISVAPP_COLLECTOR);
    }
}
