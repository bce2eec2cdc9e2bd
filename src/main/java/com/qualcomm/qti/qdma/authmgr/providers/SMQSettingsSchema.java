package com.qualcomm.qti.qdma.authmgr.providers;

import android.provider.BaseColumns;

/**
 * Holds the database file name, table and column names, join queries and CREATE TABLE statements.
 * Licenses link to ISV apps through Relation_License_App, and apps link to collectors through
 * Relation_App_Collector, each relation row holding the _id of both sides. The join queries follow
 * those links; the two *_JOIN_TBL names serve as URI paths, and no CREATE statement here defines
 * them.
 */
public final class SMQSettingsSchema {

    public static final String DB_NAME = "SMQService.db";

    public static final String SMQ_SETTINGS_TBL = "smq_settings";
    public static final String LICENSE_TBL = "IsvLicenseTbl";
    public static final String COLLECTORS_TBL = "Collectors";
    public static final String ISVAPP_TBL = "IsvAppTbl";
    /**
     * Relation tables let one license cover many apps and one app use many collectors, and the
     * reverse.
     */
    public static final String RELATION_APP_COLLECTOR_TBL = "Relation_App_Collector";
    public static final String RELATION_LICENSE_APP_TBL = "Relation_License_App";
    public static final String LICENSE_APP_JOIN_TBL = "LicenseApp_Relation_join";
    public static final String COLLECTOR_ISVAPP_JOIN_TBL = "CollectorISVApp_Relation_join";

    /**
     * Columns in the relation tables that store _id values of rows in the license, app and
     * collector tables.
     */
    public final static String KEY_LICENSE_ROW_ID = "licenseRow_id";
    public final static String KEY_APP_ROW_ID = "AppRow_id";
    public final static String KEY_COLLECTOR_ROW_ID = "collectorRow_id";

    /**
     * A license row with _id 3 and a relation row (licenseRow_id 3, AppRow_id 8) joins to the
     * IsvAppTbl row with _id 8; SELECT * returns the columns of all three tables, including an _id
     * from each.
     */
    public static final String QUERY_ISVAPPS_LICENSE_JOIN = "SELECT * FROM " +
            SMQSettingsSchema.LICENSE_TBL + " INNER JOIN " +
            SMQSettingsSchema.RELATION_LICENSE_APP_TBL + " ON " +
            SMQSettingsSchema.LICENSE_TBL + "." + BaseColumns._ID + "=" +
            SMQSettingsSchema.RELATION_LICENSE_APP_TBL + "." + SMQSettingsSchema.KEY_LICENSE_ROW_ID + " INNER JOIN " +
            SMQSettingsSchema.ISVAPP_TBL + " ON " +
            SMQSettingsSchema.RELATION_LICENSE_APP_TBL + "." + SMQSettingsSchema.KEY_APP_ROW_ID + "=" +
            SMQSettingsSchema.ISVAPP_TBL + "." + BaseColumns._ID;

    /**
     * Same join restricted to one license, whose LicenseSN is bound to the single ? argument.
     */
    public static final String QUERY_ISVAPPS_LICENSE_LIST = "SELECT * FROM " +
            SMQSettingsSchema.LICENSE_TBL + " INNER JOIN " +
            SMQSettingsSchema.RELATION_LICENSE_APP_TBL + " ON " +
            SMQSettingsSchema.LICENSE_TBL + "." + BaseColumns._ID + "=" +
            SMQSettingsSchema.RELATION_LICENSE_APP_TBL + "." + SMQSettingsSchema.KEY_LICENSE_ROW_ID + " INNER JOIN " +
            SMQSettingsSchema.ISVAPP_TBL + " ON " +
            SMQSettingsSchema.RELATION_LICENSE_APP_TBL + "." + SMQSettingsSchema.KEY_APP_ROW_ID + "=" +
            SMQSettingsSchema.ISVAPP_TBL + "." + BaseColumns._ID +
            " WHERE " + SMQSettingsSchema.LICENSE_TBL + "." + SMQSettingsSchema.KEY_LICENSE_SN + "=?";

    /**
     * Lists apps linked to one collector, whose collector name is bound to the single ? argument.
     */
    public static final String QUERY_ISVAPPS_CPLLECTOR_LIST = "SELECT * FROM " +
            SMQSettingsSchema.ISVAPP_TBL + " INNER JOIN " +
            SMQSettingsSchema.RELATION_APP_COLLECTOR_TBL + " ON " +
            SMQSettingsSchema.ISVAPP_TBL + "." + BaseColumns._ID + "=" +
            SMQSettingsSchema.RELATION_APP_COLLECTOR_TBL + "." + SMQSettingsSchema.KEY_APP_ROW_ID + " INNER JOIN " +
            SMQSettingsSchema.COLLECTORS_TBL + " ON " +
            SMQSettingsSchema.RELATION_APP_COLLECTOR_TBL + "." + SMQSettingsSchema.KEY_COLLECTOR_ROW_ID + "=" +
            SMQSettingsSchema.COLLECTORS_TBL + "." + BaseColumns._ID +
            " WHERE " + SMQSettingsSchema.COLLECTORS_TBL + "." + SMQSettingsSchema.KEY_COLLECTOR + "=?";


    /**
     * The standard "_id" column from BaseColumns, used as the primary key of every table created
     * below.
     */
    public static final String COL_ID = BaseColumns._ID;
    public static final String KEY_DATA_PREFERENCE = "data_preference";
    public static final String KEY_OPT_IN = "opt_in";
    public static final String KEY_NON_PII_PREFERENCE = "non_pii_preference";
    public static final String KEY_PII_PREFERENCE = "pii_preference";
    public static final String KEY_BOOT_STATUS = "boot_status";
    public static final String KEY_APP_STATUS = "app_status";

    public static final String KEY_LICENSE_SN = "LicenseSN";
    public static final String KEY_FEATURE_ID = "fid";
    public static final String KEY_IVS_INFO = "isv_info";
    public static final String KEY_CREATED_AT = "created_at";
    public static final String KEY_OPTIN_TYPE = "optinType";
    public static final String KEY_EXPIRATION = "expiration";

    public static final String KEY_COLLECTOR = "collector";
    public static final String KEY_COLLECTOR_ID = "collector_id";
    public static final String KEY_TRANS_STATUS = "trans_status";
    public static final String KEY_OPTIN_CNT = "optin_cnt";

    public static final String KEY_SERVER_ENABLED = "serverEnabled";
    public static final String KEY_GLB_OPT = "glb_opt";
    public static final String KEY_ISV_OPT = "isv_opt";
    public static final String KEY_SVR_OPT = "svr_opt";
    public static final String KEY_LTC_DEF_OPT = "ltc_def_opt";

    public static final String KEY_NAME = "name";
    public static final String KEY_APPINFO_TYPE = "appInfo";
    public static final String KEY_OPERATION_MODE = "operationMode";
    public static final String KEY_APP_HASH = "appHash";


    /**
     * Settings live as key/value rows in smq_settings, one row per setting.
     */
    public static final String COL_KEY = "key";
    public static final String COL_VALUE = "value";

    /**
     * The value column is INTEGER, so each setting stores a number under a key of up to 50
     * characters.
     */
    public static final String DDL_CREATE_TBL_SMQ_SETTINGS = "CREATE TABLE smq_settings(" + COL_KEY
            + "           CHAR(50)  , \n" + COL_VALUE + "           INTEGER  \n" + ")";


    //
    // Create TABLES
    //
    public static final String CREATE_LICENSE_TBL = "CREATE TABLE IsvLicenseTbl(" + COL_ID
            + " INTEGER PRIMARY KEY, " + KEY_LICENSE_SN + " TEXT, " + KEY_IVS_INFO + " TEXT, " +
            KEY_FEATURE_ID + " TEXT, " + KEY_CREATED_AT
            + " INTEGER, " + KEY_EXPIRATION + " TEXT" + ")";

    /**
     * One row per collector; the status and opt-in columns are INTEGER.
     */
    public static final String CREATE_COLLECTORS_TBL = "CREATE TABLE Collectors(" + COL_ID +
            " INTEGER PRIMARY KEY, " + KEY_COLLECTOR + " TEXT, " + KEY_COLLECTOR_ID + " INTEGER, " +
            KEY_TRANS_STATUS + " INTEGER, " + KEY_OPTIN_CNT + " INTEGER, " +
            KEY_SERVER_ENABLED + " INTEGER, " + KEY_GLB_OPT + " INTEGER, " + KEY_ISV_OPT + " INTEGER, " +
            KEY_SVR_OPT + " INTEGER, " + KEY_LTC_DEF_OPT + " INTEGER" + ")";

    /**
     * One row per ISV app; the app hash is kept as TEXT.
     */
    public static final String CREATE_ISVAPP_TBL = "CREATE TABLE IsvAppTbl(" + COL_ID +
            " INTEGER PRIMARY KEY, " + KEY_NAME + " TEXT, " + KEY_OPTIN_TYPE + " INTEGER, " +
            KEY_APPINFO_TYPE + " TEXT, " + KEY_APP_HASH + " TEXT" + ")";

    /**
     * Each row links one license row to one app row by their _id values.
     */
    public static final String CREATE_ROLA_TBL = "CREATE TABLE Relation_License_App(" + COL_ID +
            " INTEGER PRIMARY KEY, " + KEY_LICENSE_ROW_ID + " INTEGER, " + KEY_APP_ROW_ID
            + " INTEGER" + ")";

    /**
     * Each row links one app row to one collector row by their _id values.
     */
    public static final String CREATE_ROC_TBL = "CREATE TABLE Relation_App_Collector(" + COL_ID +
            " INTEGER PRIMARY KEY, " + KEY_APP_ROW_ID + " INTEGER, " + KEY_COLLECTOR_ROW_ID
            + " INTEGER" + ")";

}
