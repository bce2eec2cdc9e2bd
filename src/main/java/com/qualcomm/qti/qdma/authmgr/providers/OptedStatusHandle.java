/*
 * Keeps a per-collector opt-in/opt-out status in the Collectors database through
 * ServiceStatusOpenHelper and turns status changes into start or stop commands sent through
 * DMEFacade. Each incoming setting (server switch, global, ISV, server default, LTC default)
 * becomes a transition event, and optTransitionTable combines it with the stored status to give
 * the new status. setOptedEvent writes that status, and getOptedState folds it back into an opt
 * value. The batch setters read the previous state, record the event, re-read the state and call
 * optedAction when a command is needed. Collector names and numeric ids are translated both ways
 * through the table loaded from collectorsMap.json.
 */
package com.qualcomm.qti.qdma.authmgr.providers;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.authmgr.isvInterface.IsvSetDB;
import com.qualcomm.qti.qdma.authmgr.pfmlicense.QccPFMHeader;
import com.qualcomm.qti.qdma.authmgr.services.IsvService;
import com.qualcomm.qti.qdma.collector.Collector;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;
import com.qualcomm.qti.qdma.util.OptInOutHelper;
import com.qualcomm.qti.qdma.util.QccCollectorMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Has no instance fields: all state lives in the database and the static maps below, so the
 * singleton and any other instance behave the same.
 */
public  class OptedStatusHandle {

    private static final String LOG_TAG = "OptedStatusHandle";

    /**
     * Sentinel that getCollId returns while no id is found; getCollId also uses it to decide
     * whether to fall back to a generated LTC id.
     */
    public static final int unknown_id = 99;
    /**
     * Opt values: _OPT_OUT (1) and _OPT_IN (2) are also the raw input values that the setters
     * accept, and setLtcDefOpt passes a parsed integer straight through as one of them.
     */
    public static final int UNSET = 0;
    public static final int _OPT_OUT = 1;
    public static final int _OPT_IN = 2;
    public static final int MISSING = 3;
    public static final int _DISABLED = 4;
    public static final int _ENABLED = 5;
    /**
     * Indexed [current status][event], both in the range OPT_TRANS_NONE..OPT_TRANS_LTC_DEF_OPTIN
     * (0..10), and filled by the static block below; the status read from the database must stay
     * in that range to index it.
     */
    private static int [][] optTransitionTable = new int[11][11];

    /**
     * Sources of an opted event; setOptedEvent and getNewTransStatus switch on these, and
     * optedKeyMap gives the stored key for each.
     */
    public static final int OPTED_TYPE_SVR_EN = 0x1;
    public static final int OPTED_TYPE_GLB_OPT = 0x2;
    public static final int OPTED_TYPE_ISV_OPT = 0x3;
    public static final int OPTED_TYPE_SVR_OPT = 0x4;
    public static final int OPTED_TYPE_LTC_OPT = 0x5;

    /**
     * Stored transition statuses, which double as event codes: getNewTransStatus maps a (type,
     * value) pair to one of these and looks up the result in optTransitionTable.
     */
    public static final int OPT_TRANS_NONE = 0;
    public static final int OPT_TRANS_SVR_DISABLE = 1;
    public static final int OPT_TRANS_SVR_ENABLE = 2;
    public static final int OPT_TRANS_GLB_OPTOUT = 3;
    public static final int OPT_TRANS_GLB_OPTIN = 4;
    public static final int OPT_TRANS_ISV_OPTOUT = 5;
    public static final int OPT_TRANS_ISV_OPTIN = 6;
    public static final int OPT_TRANS_SVR_OPTOUT = 7;
    public static final int OPT_TRANS_SVR_OPTIN = 8;
    public static final int OPT_TRANS_LTC_DEF_OPTOUT = 9;
    public static final int OPT_TRANS_LTC_DEF_OPTIN = 10;
    /**
     * Produced only by the SVR_DISABLE + SVR_ENABLE table cell; it is not itself a row or column
     * index of the 11-by-11 table, and convertTransStatus logs it as "NONE".
     */
    public static final int PREV_OPT_ST_OR_ENABLE = 11;
    /**
     * optedKeyMap gives the per-type value key handed to the database helper; the other two maps
     * only turn codes into log text.
     */
    private final static HashMap<Integer, String> optedKeyMap = createOptKeyMap();
    private final static HashMap<Integer, String> optedTypeMap = createMap();
    private final static HashMap<Integer, String> convTransMap = createConvTransMap();

    /**
     * Lazily created by getInstance under the class lock.
     */
    private static OptedStatusHandle mInstance = null;

    /**
     * Keys under which setOptedEvent stores each type's raw value; getOptedState reads the
     * "isv_opt" and "glb_opt" entries back to override an opt-out.
     */
    private static HashMap<Integer, String> createOptKeyMap() {
        HashMap<Integer, String> optedKeyMap = new HashMap<>();
        optedKeyMap.put(OPTED_TYPE_SVR_EN, "serverEnabled");
        optedKeyMap.put(OPTED_TYPE_GLB_OPT, "glb_opt");
        optedKeyMap.put(OPTED_TYPE_ISV_OPT, "isv_opt");
        optedKeyMap.put(OPTED_TYPE_SVR_OPT, "svr_opt");
        optedKeyMap.put(OPTED_TYPE_LTC_OPT, "ltc_def_opt");
        return optedKeyMap;
    }

    /**
     * Log labels for the opted types, read only by convertOptedType.
     */
    private static HashMap<Integer, String> createMap() {
        HashMap<Integer, String> optedMap = new HashMap<>();
        optedMap.put(OPTED_TYPE_SVR_EN, "SVR_SW");
        optedMap.put(OPTED_TYPE_GLB_OPT, "GLB-OPT");
        optedMap.put(OPTED_TYPE_ISV_OPT, "ISV_OPT");
        optedMap.put(OPTED_TYPE_SVR_OPT, "SVR-OPT");
        optedMap.put(OPTED_TYPE_LTC_OPT, "LTC-DEF");
        return optedMap;
    }

    /**
     * Log labels for transition statuses, read only by convertTransStatus; an unmapped code falls
     * back to "NONE" there.
     */
    private static HashMap<Integer, String> createConvTransMap() {
        HashMap<Integer, String> transMap = new HashMap<>();
        transMap.put(OPT_TRANS_NONE, "NONE");
        transMap.put(OPT_TRANS_SVR_DISABLE, "SVR_SW_DISABLE");
        transMap.put(OPT_TRANS_SVR_ENABLE, "SVR_SW_ENABLE");
        transMap.put(OPT_TRANS_GLB_OPTOUT, "GLB_OPT_OUT");
        transMap.put(OPT_TRANS_GLB_OPTIN, "GLB_OPT_IN");
        transMap.put(OPT_TRANS_ISV_OPTOUT, "ISV_OPT_OUT");
        transMap.put(OPT_TRANS_ISV_OPTIN, "ISV_OPT_IN");
        transMap.put(OPT_TRANS_SVR_OPTOUT, "SVR_DEF_OPT_OUT");
        transMap.put(OPT_TRANS_SVR_OPTIN, "SVR_DEF_OPT_IN");
        transMap.put(OPT_TRANS_LTC_DEF_OPTOUT, "LTC_DEF_OPT_OUT");
        transMap.put(OPT_TRANS_LTC_DEF_OPTIN, "LTC_DEF_OPT_IN");
        return transMap;
    }

    static {
        // Row NONE: from no status, every event becomes the new status unchanged. In every row the
        // NONE column resets to NONE, so any value other than _OPT_IN/_OPT_OUT (which gives event
        // 0) clears the status.
        optTransitionTable[OPT_TRANS_NONE][OPT_TRANS_NONE] = OPT_TRANS_NONE;
        optTransitionTable[OPT_TRANS_NONE][OPT_TRANS_SVR_DISABLE] = OPT_TRANS_SVR_DISABLE;
        optTransitionTable[OPT_TRANS_NONE][OPT_TRANS_SVR_ENABLE] = OPT_TRANS_SVR_ENABLE;
        optTransitionTable[OPT_TRANS_NONE][OPT_TRANS_GLB_OPTOUT] = OPT_TRANS_GLB_OPTOUT;
        optTransitionTable[OPT_TRANS_NONE][OPT_TRANS_GLB_OPTIN] = OPT_TRANS_GLB_OPTIN;
        optTransitionTable[OPT_TRANS_NONE][OPT_TRANS_ISV_OPTOUT] = OPT_TRANS_ISV_OPTOUT;
        optTransitionTable[OPT_TRANS_NONE][OPT_TRANS_ISV_OPTIN] = OPT_TRANS_ISV_OPTIN;
        optTransitionTable[OPT_TRANS_NONE][OPT_TRANS_SVR_OPTOUT] = OPT_TRANS_SVR_OPTOUT;
        optTransitionTable[OPT_TRANS_NONE][OPT_TRANS_SVR_OPTIN] = OPT_TRANS_SVR_OPTIN;
        optTransitionTable[OPT_TRANS_NONE][OPT_TRANS_LTC_DEF_OPTOUT] = OPT_TRANS_LTC_DEF_OPTOUT;
        optTransitionTable[OPT_TRANS_NONE][OPT_TRANS_LTC_DEF_OPTIN] = OPT_TRANS_LTC_DEF_OPTIN;

        // Row SVR_DISABLE: a server disable blocks all opt events; only NONE resets it and
        // SVR_ENABLE yields PREV_OPT_ST_OR_ENABLE.
        optTransitionTable[OPT_TRANS_SVR_DISABLE][OPT_TRANS_NONE] = OPT_TRANS_NONE;
        optTransitionTable[OPT_TRANS_SVR_DISABLE][OPT_TRANS_SVR_DISABLE] = OPT_TRANS_SVR_DISABLE;
        optTransitionTable[OPT_TRANS_SVR_DISABLE][OPT_TRANS_SVR_ENABLE] = PREV_OPT_ST_OR_ENABLE;
        optTransitionTable[OPT_TRANS_SVR_DISABLE][OPT_TRANS_GLB_OPTOUT] = OPT_TRANS_SVR_DISABLE;
        optTransitionTable[OPT_TRANS_SVR_DISABLE][OPT_TRANS_GLB_OPTIN] = OPT_TRANS_SVR_DISABLE;
        optTransitionTable[OPT_TRANS_SVR_DISABLE][OPT_TRANS_ISV_OPTOUT] = OPT_TRANS_SVR_DISABLE;
        optTransitionTable[OPT_TRANS_SVR_DISABLE][OPT_TRANS_ISV_OPTIN] = OPT_TRANS_SVR_DISABLE;
        optTransitionTable[OPT_TRANS_SVR_DISABLE][OPT_TRANS_SVR_OPTOUT] = OPT_TRANS_SVR_DISABLE;
        optTransitionTable[OPT_TRANS_SVR_DISABLE][OPT_TRANS_SVR_OPTIN] = OPT_TRANS_SVR_DISABLE;
        optTransitionTable[OPT_TRANS_SVR_DISABLE][OPT_TRANS_LTC_DEF_OPTOUT] = OPT_TRANS_SVR_DISABLE;
        optTransitionTable[OPT_TRANS_SVR_DISABLE][OPT_TRANS_LTC_DEF_OPTIN] = OPT_TRANS_SVR_DISABLE;

        // Row SVR_ENABLE: behaves like NONE except that a NONE event still resets, so any opt
        // event replaces it.
        optTransitionTable[OPT_TRANS_SVR_ENABLE][OPT_TRANS_NONE] = OPT_TRANS_NONE;
        optTransitionTable[OPT_TRANS_SVR_ENABLE][OPT_TRANS_SVR_DISABLE] = OPT_TRANS_SVR_DISABLE;
        optTransitionTable[OPT_TRANS_SVR_ENABLE][OPT_TRANS_SVR_ENABLE] = OPT_TRANS_SVR_ENABLE;
        optTransitionTable[OPT_TRANS_SVR_ENABLE][OPT_TRANS_GLB_OPTOUT] = OPT_TRANS_GLB_OPTOUT;
        optTransitionTable[OPT_TRANS_SVR_ENABLE][OPT_TRANS_GLB_OPTIN] = OPT_TRANS_GLB_OPTIN;
        optTransitionTable[OPT_TRANS_SVR_ENABLE][OPT_TRANS_ISV_OPTOUT] = OPT_TRANS_ISV_OPTOUT;
        optTransitionTable[OPT_TRANS_SVR_ENABLE][OPT_TRANS_ISV_OPTIN] = OPT_TRANS_ISV_OPTIN;
        optTransitionTable[OPT_TRANS_SVR_ENABLE][OPT_TRANS_SVR_OPTOUT] = OPT_TRANS_SVR_OPTOUT;
        optTransitionTable[OPT_TRANS_SVR_ENABLE][OPT_TRANS_SVR_OPTIN] = OPT_TRANS_SVR_OPTIN;
        optTransitionTable[OPT_TRANS_SVR_ENABLE][OPT_TRANS_LTC_DEF_OPTOUT] = OPT_TRANS_LTC_DEF_OPTOUT;
        optTransitionTable[OPT_TRANS_SVR_ENABLE][OPT_TRANS_LTC_DEF_OPTIN] = OPT_TRANS_LTC_DEF_OPTIN;

        // Row GLB_OPTOUT: global and ISV events replace it, server-default and LTC-default events
        // are ignored, and SVR_ENABLE keeps it. Across all rows the SVR_DISABLE column always
        // gives SVR_DISABLE.
        optTransitionTable[OPT_TRANS_GLB_OPTOUT][OPT_TRANS_NONE] = OPT_TRANS_NONE;
        optTransitionTable[OPT_TRANS_GLB_OPTOUT][OPT_TRANS_SVR_DISABLE] = OPT_TRANS_SVR_DISABLE;
        optTransitionTable[OPT_TRANS_GLB_OPTOUT][OPT_TRANS_SVR_ENABLE] = OPT_TRANS_GLB_OPTOUT;
        optTransitionTable[OPT_TRANS_GLB_OPTOUT][OPT_TRANS_GLB_OPTOUT] = OPT_TRANS_GLB_OPTOUT;
        optTransitionTable[OPT_TRANS_GLB_OPTOUT][OPT_TRANS_GLB_OPTIN] = OPT_TRANS_GLB_OPTIN;
        optTransitionTable[OPT_TRANS_GLB_OPTOUT][OPT_TRANS_ISV_OPTOUT] = OPT_TRANS_ISV_OPTOUT;
        optTransitionTable[OPT_TRANS_GLB_OPTOUT][OPT_TRANS_ISV_OPTIN] = OPT_TRANS_ISV_OPTIN;
        optTransitionTable[OPT_TRANS_GLB_OPTOUT][OPT_TRANS_SVR_OPTOUT] = OPT_TRANS_GLB_OPTOUT;
        optTransitionTable[OPT_TRANS_GLB_OPTOUT][OPT_TRANS_SVR_OPTIN] = OPT_TRANS_GLB_OPTOUT;
        optTransitionTable[OPT_TRANS_GLB_OPTOUT][OPT_TRANS_LTC_DEF_OPTOUT] = OPT_TRANS_GLB_OPTOUT;
        optTransitionTable[OPT_TRANS_GLB_OPTOUT][OPT_TRANS_LTC_DEF_OPTIN] = OPT_TRANS_GLB_OPTOUT;

        // Row GLB_OPTIN: only a global opt-out or an ISV opt-in replaces it; for example, an ISV
        // opt-out here stays GLB_OPTIN, so getOptedState still reports _OPT_IN.
        optTransitionTable[OPT_TRANS_GLB_OPTIN][OPT_TRANS_NONE] = OPT_TRANS_NONE;
        optTransitionTable[OPT_TRANS_GLB_OPTIN][OPT_TRANS_SVR_DISABLE] = OPT_TRANS_SVR_DISABLE;
        optTransitionTable[OPT_TRANS_GLB_OPTIN][OPT_TRANS_SVR_ENABLE] = OPT_TRANS_GLB_OPTIN;
        optTransitionTable[OPT_TRANS_GLB_OPTIN][OPT_TRANS_GLB_OPTOUT] = OPT_TRANS_GLB_OPTOUT;
        optTransitionTable[OPT_TRANS_GLB_OPTIN][OPT_TRANS_GLB_OPTIN] = OPT_TRANS_GLB_OPTIN;
        optTransitionTable[OPT_TRANS_GLB_OPTIN][OPT_TRANS_ISV_OPTOUT] = OPT_TRANS_GLB_OPTIN;
        optTransitionTable[OPT_TRANS_GLB_OPTIN][OPT_TRANS_ISV_OPTIN] = OPT_TRANS_ISV_OPTIN;
        optTransitionTable[OPT_TRANS_GLB_OPTIN][OPT_TRANS_SVR_OPTOUT] = OPT_TRANS_GLB_OPTIN;
        optTransitionTable[OPT_TRANS_GLB_OPTIN][OPT_TRANS_SVR_OPTIN] = OPT_TRANS_GLB_OPTIN;
        optTransitionTable[OPT_TRANS_GLB_OPTIN][OPT_TRANS_LTC_DEF_OPTOUT] = OPT_TRANS_GLB_OPTIN;
        optTransitionTable[OPT_TRANS_GLB_OPTIN][OPT_TRANS_LTC_DEF_OPTIN] = OPT_TRANS_GLB_OPTIN;

        // Row ISV_OPTOUT: global and ISV events replace it, while server-default and LTC-default
        // events leave it in place.
        optTransitionTable[OPT_TRANS_ISV_OPTOUT][OPT_TRANS_NONE] = OPT_TRANS_NONE;
        optTransitionTable[OPT_TRANS_ISV_OPTOUT][OPT_TRANS_SVR_DISABLE] = OPT_TRANS_SVR_DISABLE;
        optTransitionTable[OPT_TRANS_ISV_OPTOUT][OPT_TRANS_SVR_ENABLE] = OPT_TRANS_ISV_OPTOUT;
        optTransitionTable[OPT_TRANS_ISV_OPTOUT][OPT_TRANS_GLB_OPTOUT] = OPT_TRANS_GLB_OPTOUT;
        optTransitionTable[OPT_TRANS_ISV_OPTOUT][OPT_TRANS_GLB_OPTIN] = OPT_TRANS_GLB_OPTIN;
        optTransitionTable[OPT_TRANS_ISV_OPTOUT][OPT_TRANS_ISV_OPTOUT] = OPT_TRANS_ISV_OPTOUT;
        optTransitionTable[OPT_TRANS_ISV_OPTOUT][OPT_TRANS_ISV_OPTIN] = OPT_TRANS_ISV_OPTIN;
        optTransitionTable[OPT_TRANS_ISV_OPTOUT][OPT_TRANS_SVR_OPTOUT] = OPT_TRANS_ISV_OPTOUT;
        optTransitionTable[OPT_TRANS_ISV_OPTOUT][OPT_TRANS_SVR_OPTIN] = OPT_TRANS_ISV_OPTOUT;
        optTransitionTable[OPT_TRANS_ISV_OPTOUT][OPT_TRANS_LTC_DEF_OPTOUT] = OPT_TRANS_ISV_OPTOUT;
        optTransitionTable[OPT_TRANS_ISV_OPTOUT][OPT_TRANS_LTC_DEF_OPTIN] = OPT_TRANS_ISV_OPTOUT;

        // Row ISV_OPTIN: a global opt-out is ignored, a global opt-in or either ISV event replaces
        // it, and server and LTC defaults are ignored.
        optTransitionTable[OPT_TRANS_ISV_OPTIN][OPT_TRANS_NONE] = OPT_TRANS_NONE;
        optTransitionTable[OPT_TRANS_ISV_OPTIN][OPT_TRANS_SVR_DISABLE] = OPT_TRANS_SVR_DISABLE;
        optTransitionTable[OPT_TRANS_ISV_OPTIN][OPT_TRANS_SVR_ENABLE] = OPT_TRANS_ISV_OPTIN;
        optTransitionTable[OPT_TRANS_ISV_OPTIN][OPT_TRANS_GLB_OPTOUT] = OPT_TRANS_ISV_OPTIN;
        optTransitionTable[OPT_TRANS_ISV_OPTIN][OPT_TRANS_GLB_OPTIN] = OPT_TRANS_GLB_OPTIN;
        optTransitionTable[OPT_TRANS_ISV_OPTIN][OPT_TRANS_ISV_OPTOUT] = OPT_TRANS_ISV_OPTOUT;
        optTransitionTable[OPT_TRANS_ISV_OPTIN][OPT_TRANS_ISV_OPTIN] = OPT_TRANS_ISV_OPTIN;
        optTransitionTable[OPT_TRANS_ISV_OPTIN][OPT_TRANS_SVR_OPTOUT] = OPT_TRANS_ISV_OPTIN;
        optTransitionTable[OPT_TRANS_ISV_OPTIN][OPT_TRANS_SVR_OPTIN] = OPT_TRANS_ISV_OPTIN;
        optTransitionTable[OPT_TRANS_ISV_OPTIN][OPT_TRANS_LTC_DEF_OPTOUT] = OPT_TRANS_ISV_OPTIN;
        optTransitionTable[OPT_TRANS_ISV_OPTIN][OPT_TRANS_LTC_DEF_OPTIN] = OPT_TRANS_ISV_OPTIN;

        // Rows SVR_OPTOUT and SVR_OPTIN (below): every event except SVR_ENABLE replaces a
        // server-default status, including an LTC default.
        optTransitionTable[OPT_TRANS_SVR_OPTOUT][OPT_TRANS_NONE] = OPT_TRANS_NONE;
        optTransitionTable[OPT_TRANS_SVR_OPTOUT][OPT_TRANS_SVR_DISABLE] = OPT_TRANS_SVR_DISABLE;
        optTransitionTable[OPT_TRANS_SVR_OPTOUT][OPT_TRANS_SVR_ENABLE] = OPT_TRANS_SVR_OPTOUT;
        optTransitionTable[OPT_TRANS_SVR_OPTOUT][OPT_TRANS_GLB_OPTOUT] = OPT_TRANS_GLB_OPTOUT;
        optTransitionTable[OPT_TRANS_SVR_OPTOUT][OPT_TRANS_GLB_OPTIN] = OPT_TRANS_GLB_OPTIN;
        optTransitionTable[OPT_TRANS_SVR_OPTOUT][OPT_TRANS_ISV_OPTOUT] = OPT_TRANS_ISV_OPTOUT;
        optTransitionTable[OPT_TRANS_SVR_OPTOUT][OPT_TRANS_ISV_OPTIN] = OPT_TRANS_ISV_OPTIN;
        optTransitionTable[OPT_TRANS_SVR_OPTOUT][OPT_TRANS_SVR_OPTOUT] = OPT_TRANS_SVR_OPTOUT;
        optTransitionTable[OPT_TRANS_SVR_OPTOUT][OPT_TRANS_SVR_OPTIN] = OPT_TRANS_SVR_OPTIN;
        optTransitionTable[OPT_TRANS_SVR_OPTOUT][OPT_TRANS_LTC_DEF_OPTOUT] = OPT_TRANS_LTC_DEF_OPTOUT;
        optTransitionTable[OPT_TRANS_SVR_OPTOUT][OPT_TRANS_LTC_DEF_OPTIN] = OPT_TRANS_LTC_DEF_OPTIN;

        optTransitionTable[OPT_TRANS_SVR_OPTIN][OPT_TRANS_NONE] = OPT_TRANS_NONE;
        optTransitionTable[OPT_TRANS_SVR_OPTIN][OPT_TRANS_SVR_DISABLE] = OPT_TRANS_SVR_DISABLE;
        optTransitionTable[OPT_TRANS_SVR_OPTIN][OPT_TRANS_SVR_ENABLE] = OPT_TRANS_SVR_OPTIN;
        optTransitionTable[OPT_TRANS_SVR_OPTIN][OPT_TRANS_GLB_OPTOUT] = OPT_TRANS_GLB_OPTOUT;
        optTransitionTable[OPT_TRANS_SVR_OPTIN][OPT_TRANS_GLB_OPTIN] = OPT_TRANS_GLB_OPTIN;
        optTransitionTable[OPT_TRANS_SVR_OPTIN][OPT_TRANS_ISV_OPTOUT] = OPT_TRANS_ISV_OPTOUT;
        optTransitionTable[OPT_TRANS_SVR_OPTIN][OPT_TRANS_ISV_OPTIN] = OPT_TRANS_ISV_OPTIN;
        optTransitionTable[OPT_TRANS_SVR_OPTIN][OPT_TRANS_SVR_OPTOUT] = OPT_TRANS_SVR_OPTOUT;
        optTransitionTable[OPT_TRANS_SVR_OPTIN][OPT_TRANS_SVR_OPTIN] = OPT_TRANS_SVR_OPTIN;
        optTransitionTable[OPT_TRANS_SVR_OPTIN][OPT_TRANS_LTC_DEF_OPTOUT] = OPT_TRANS_LTC_DEF_OPTOUT;
        optTransitionTable[OPT_TRANS_SVR_OPTIN][OPT_TRANS_LTC_DEF_OPTIN] = OPT_TRANS_LTC_DEF_OPTIN;

        // Rows LTC_DEF_OPTOUT and LTC_DEF_OPTIN (below): like the server-default rows, any event
        // but SVR_ENABLE replaces them.
        optTransitionTable[OPT_TRANS_LTC_DEF_OPTOUT][OPT_TRANS_NONE] = OPT_TRANS_NONE;
        optTransitionTable[OPT_TRANS_LTC_DEF_OPTOUT][OPT_TRANS_SVR_DISABLE] = OPT_TRANS_SVR_DISABLE;
        optTransitionTable[OPT_TRANS_LTC_DEF_OPTOUT][OPT_TRANS_SVR_ENABLE] = OPT_TRANS_LTC_DEF_OPTOUT;
        optTransitionTable[OPT_TRANS_LTC_DEF_OPTOUT][OPT_TRANS_GLB_OPTOUT] = OPT_TRANS_GLB_OPTOUT;
        optTransitionTable[OPT_TRANS_LTC_DEF_OPTOUT][OPT_TRANS_GLB_OPTIN] = OPT_TRANS_GLB_OPTIN;
        optTransitionTable[OPT_TRANS_LTC_DEF_OPTOUT][OPT_TRANS_ISV_OPTOUT] = OPT_TRANS_ISV_OPTOUT;
        optTransitionTable[OPT_TRANS_LTC_DEF_OPTOUT][OPT_TRANS_ISV_OPTIN] = OPT_TRANS_ISV_OPTIN;
        optTransitionTable[OPT_TRANS_LTC_DEF_OPTOUT][OPT_TRANS_SVR_OPTOUT] = OPT_TRANS_SVR_OPTOUT;
        optTransitionTable[OPT_TRANS_LTC_DEF_OPTOUT][OPT_TRANS_SVR_OPTIN] = OPT_TRANS_SVR_OPTIN;
        optTransitionTable[OPT_TRANS_LTC_DEF_OPTOUT][OPT_TRANS_LTC_DEF_OPTOUT] = OPT_TRANS_LTC_DEF_OPTOUT;
        optTransitionTable[OPT_TRANS_LTC_DEF_OPTOUT][OPT_TRANS_LTC_DEF_OPTIN] = OPT_TRANS_LTC_DEF_OPTIN;

        optTransitionTable[OPT_TRANS_LTC_DEF_OPTIN][OPT_TRANS_NONE] = OPT_TRANS_NONE;
        optTransitionTable[OPT_TRANS_LTC_DEF_OPTIN][OPT_TRANS_SVR_DISABLE] = OPT_TRANS_SVR_DISABLE;
        optTransitionTable[OPT_TRANS_LTC_DEF_OPTIN][OPT_TRANS_SVR_ENABLE] = OPT_TRANS_LTC_DEF_OPTIN;
        optTransitionTable[OPT_TRANS_LTC_DEF_OPTIN][OPT_TRANS_GLB_OPTOUT] = OPT_TRANS_GLB_OPTOUT;
        optTransitionTable[OPT_TRANS_LTC_DEF_OPTIN][OPT_TRANS_GLB_OPTIN] = OPT_TRANS_GLB_OPTIN;
        optTransitionTable[OPT_TRANS_LTC_DEF_OPTIN][OPT_TRANS_ISV_OPTOUT] = OPT_TRANS_ISV_OPTOUT;
        optTransitionTable[OPT_TRANS_LTC_DEF_OPTIN][OPT_TRANS_ISV_OPTIN] = OPT_TRANS_ISV_OPTIN;
        optTransitionTable[OPT_TRANS_LTC_DEF_OPTIN][OPT_TRANS_SVR_OPTOUT] = OPT_TRANS_SVR_OPTOUT;
        optTransitionTable[OPT_TRANS_LTC_DEF_OPTIN][OPT_TRANS_SVR_OPTIN] = OPT_TRANS_SVR_OPTIN;
        optTransitionTable[OPT_TRANS_LTC_DEF_OPTIN][OPT_TRANS_LTC_DEF_OPTOUT] = OPT_TRANS_LTC_DEF_OPTOUT;
        optTransitionTable[OPT_TRANS_LTC_DEF_OPTIN][OPT_TRANS_LTC_DEF_OPTIN] = OPT_TRANS_LTC_DEF_OPTIN;

    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized OptedStatusHandle getInstance() {
        if (mInstance == null) {
            mInstance = new OptedStatusHandle();
        }
        return mInstance;
    }

    /**
     * Returns true when the package named in the literal is installed; PackageManager throws
     * NameNotFoundException otherwise, which turns the result to false. setGlbOpt uses it to
     * choose which package to license.
     */
    public static boolean checkQccUI() {
        boolean bInstalled = true;
        try {
            // Only the exception matters here; the returned ApplicationInfo is discarded.
            ApplicationManager.getContext().getPackageManager().getApplicationInfo("com.qualcomm.qti.smq", 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(LOG_TAG, "QCC-TR-UI uninstalled");
            bInstalled = false;
        }
        return bInstalled;
    }


    /**
     * Records one opted event for a collector: resolves a display name, reads the current status,
     * computes the new one through the table and stores both the new status and the raw value
     * under the type's key. Callers read getOptedState after this call to see its effect.
     */
    public void setOptedEvent(int collectorId, int optedType, int value) {
        String collectorName = Integer.toString(collectorId);
        // Reverse lookup, with the map holding name -> id as decimal strings. The first name whose
        // id matches wins, and with no match the name stays the decimal id.
        HashMap<String, String> getMap = QccCollectorMap.getInstance().getCollectorMapTable(ApplicationManager.getContext(), "collectorsMap.json");
        if(getMap != null && !getMap.isEmpty()) {
            for (Map.Entry<String, String> entry : getMap.entrySet()) {
                if(entry.getValue().equals(Integer.toString(collectorId))) {
                    collectorName = entry.getKey();
                    break;
                }
            }
        }
        StringBuffer logMsg = new StringBuffer("setOptedEvent() ");
        logMsg.append("name: ").append(collectorName).append(", id: ").append(collectorId)
                .append(", optedType: ").append(convertOptedType(optedType))
                .append(", value: ").append(convertOptedValue(optedType, value));
        Log.d(LOG_TAG, logMsg.toString());
        ServiceStatusOpenHelper OpenHelper = ServiceStatusOpenHelper.getInstance(ApplicationManager.getContext());
        SQLiteDatabase db = OpenHelper.getWritableDatabase();
        // Must be read before the write below, because the new status depends on it; e.g. current
        // GLB_OPTOUT plus a server-default opt-in stays GLB_OPTOUT.
        int curTransStatus = OpenHelper.getCurrentTransStatus(db, collectorId);
        // An optedType outside 1..5 leaves the event at NONE, so the stored status resets to NONE,
        // and optedKeyMap gives a null key for it.
        int newTransStatus = getNewTransStatus(collectorId, optedType, curTransStatus, value);
        String optedKey = optedKeyMap.get(optedType);
        // The raw value is stored too, not just the status, so getOptedState can later check a
        // per-type value such as "isv_opt".
        OpenHelper.setCollectorOpted(db, collectorName, collectorId, newTransStatus, optedKey, value, 0L);
    }

    /**
     * Folds the stored status into UNSET, _OPT_OUT or _OPT_IN. Any *_OPTIN status,
     * PREV_OPT_ST_OR_ENABLE and any other code keep the _OPT_IN default.
     */
    public int getOptedState(int collectorId) {
        //return OPT_IN by default
        int optedState = _OPT_IN;
        ServiceStatusOpenHelper OpenHelper = ServiceStatusOpenHelper.getInstance(ApplicationManager.getContext());
        SQLiteDatabase db = OpenHelper.getWritableDatabase();
        int curTransStatus = OpenHelper.getCurrentTransStatus(db, collectorId);
        StringBuffer logMsg = new StringBuffer();

        // A server disable counts as opted out here, while a server enable or no status counts as
        // UNSET, which setLtcDefOpt uses to decide whether a default may be applied.
        if (curTransStatus == OPT_TRANS_SVR_DISABLE
                || curTransStatus == OPT_TRANS_GLB_OPTOUT
                || curTransStatus == OPT_TRANS_ISV_OPTOUT
                || curTransStatus == OPT_TRANS_SVR_OPTOUT
                || curTransStatus == OPT_TRANS_LTC_DEF_OPTOUT) {
            optedState = _OPT_OUT;
        } else if (curTransStatus == OPT_TRANS_SVR_ENABLE
                || curTransStatus == OPT_TRANS_NONE) {
            optedState = UNSET;
        }

        // Example: status GLB_OPTOUT with "isv_opt" stored as 2 (_OPT_IN) returns _OPT_IN even
        // though the status is an opt-out.
        if(optedState == _OPT_OUT) {
            // a global opt-out is overridden by a stored ISV opt-in, an ISV opt-out by a stored global opt-in
            if(curTransStatus == OPT_TRANS_GLB_OPTOUT) {
                // The value comes from the database column for that type, not from the status, so
                // it survives later status changes.
                int isvValue = OpenHelper.getOptedValue(db, collectorId, optedKeyMap.get(OPTED_TYPE_ISV_OPT));
                logMsg.append("getOptedState, collectorId: ").append(collectorId)
                        .append(", curTrans: ").append(convertTransStatus(curTransStatus))
                        .append(", ISV_OPT: ").append(convertOptedValue(isvValue));
                Log.d(LOG_TAG, logMsg.toString());
                if(isvValue == _OPT_IN) {
                    optedState = _OPT_IN;
                }
            } else if(curTransStatus == OPT_TRANS_ISV_OPTOUT) {
                int globalOpt = OpenHelper.getOptedValue(db, collectorId, optedKeyMap.get(OPTED_TYPE_GLB_OPT));
                logMsg.append("getOptedState, collectorId: ").append(collectorId)
                        .append(", curTrans: ").append(convertTransStatus(curTransStatus))
                        .append(", GLB-OPT: ").append(convertOptedValue(globalOpt));
                Log.d(LOG_TAG, logMsg.toString());
                if(globalOpt == _OPT_IN) {
                    optedState = _OPT_IN;
                }
            }
        }
        StringBuffer logMsg2 = new StringBuffer("getOptedState() ");
        logMsg2.append("id: ").append(collectorId)
               .append(", curTrans: ").append(convertTransStatus(curTransStatus))
               .append(", optedState: ").append(convertOptedValue(optedState));
        Log.d(LOG_TAG, logMsg2.toString());
        return optedState;
    }

    /**
     * Same folding as getOptedState except that server switch statuses are kept distinct:
     * SVR_ENABLE gives _ENABLED and SVR_DISABLE gives _DISABLED instead of UNSET and _OPT_OUT.
     */
    public int getOptedMapState(int collectorId) {
        //return OPT_IN by default
        int optedState = _OPT_IN;
        ServiceStatusOpenHelper OpenHelper = ServiceStatusOpenHelper.getInstance(ApplicationManager.getContext());
        SQLiteDatabase db = OpenHelper.getWritableDatabase();
        int curTransStatus = OpenHelper.getCurrentTransStatus(db, collectorId);
        StringBuffer logMsg = new StringBuffer();

        if (curTransStatus == OPT_TRANS_GLB_OPTOUT
                || curTransStatus == OPT_TRANS_ISV_OPTOUT
                || curTransStatus == OPT_TRANS_SVR_OPTOUT
                || curTransStatus == OPT_TRANS_LTC_DEF_OPTOUT) {
            optedState = _OPT_OUT;
        } else if (curTransStatus == OPT_TRANS_SVR_ENABLE) {
            // convertOptedValue has no label for _ENABLED or _DISABLED, so the log line below
            // prints "UNSET" for them.
            optedState = _ENABLED;
        } else if (curTransStatus == OPT_TRANS_SVR_DISABLE) {
            optedState = _DISABLED;
        } else if (curTransStatus == OPT_TRANS_NONE) {
            optedState = UNSET;
        }

        if(optedState == _OPT_OUT) {
            // a global opt-out is overridden by a stored ISV opt-in, an ISV opt-out by a stored global opt-in
            if(curTransStatus == OPT_TRANS_GLB_OPTOUT) {
                int isvValue = OpenHelper.getOptedValue(db, collectorId, optedKeyMap.get(OPTED_TYPE_ISV_OPT));
                logMsg.append("getOptedMapState, collectorId: ").append(collectorId)
                        .append(", curTrans: ").append(convertTransStatus(curTransStatus))
                        .append(", ISV_OPT: ").append(convertOptedValue(isvValue));
                Log.d(LOG_TAG, logMsg.toString());
                if(isvValue == _OPT_IN) {
                    optedState = _OPT_IN;
                }
            } else if(curTransStatus == OPT_TRANS_ISV_OPTOUT) {
                int globalOpt = OpenHelper.getOptedValue(db, collectorId, optedKeyMap.get(OPTED_TYPE_GLB_OPT));
                logMsg.append("getOptedMapState, collectorId: ").append(collectorId)
                        .append(", curTrans: ").append(convertTransStatus(curTransStatus))
                        .append(", GLB-OPT: ").append(convertOptedValue(globalOpt));
                Log.d(LOG_TAG, logMsg.toString());
                if(globalOpt == _OPT_IN) {
                    optedState = _OPT_IN;
                }
            }
        }
        StringBuffer logMsg2 = new StringBuffer("getOptedMapState() ");
        logMsg2.append("id: ").append(collectorId)
                .append(", curTrans: ").append(convertTransStatus(curTransStatus))
                .append(", optedState: ").append(convertOptedValue(optedState));
        Log.d(LOG_TAG, logMsg2.toString());
        return optedState;
    }

    /**
     * Returns the raw stored status code; the initial UNSET is always overwritten by the database
     * read.
     */
    public int getCurTransStatus(int collectorId) {
        int curTransStatus = UNSET;
        ServiceStatusOpenHelper OpenHelper = ServiceStatusOpenHelper.getInstance(ApplicationManager.getContext());
        SQLiteDatabase db = OpenHelper.getWritableDatabase();
        curTransStatus = OpenHelper.getCurrentTransStatus(db, collectorId);
        Log.d(LOG_TAG, "getCurTransStatus : " + curTransStatus);
        return curTransStatus;
    }

    /**
     * Delegates to the helper with a writable handle; the name is passed through unchanged.
     */
    public boolean bRegisteredCollector(String collector) {
        ServiceStatusOpenHelper OpenHelper = ServiceStatusOpenHelper.getInstance(ApplicationManager.getContext());
        SQLiteDatabase db = OpenHelper.getWritableDatabase();
        return OpenHelper.bRegisteredCollector(db, collector);
    }

    /**
     * Same delegation as bRegisteredCollector, for the LTC registration check.
     */
    public boolean bLtcRegistered(String collector) {
        ServiceStatusOpenHelper OpenHelper = ServiceStatusOpenHelper.getInstance(ApplicationManager.getContext());
        SQLiteDatabase db = OpenHelper.getWritableDatabase();
        return OpenHelper.bLtcRegistered(db, collector);
    }

    /**
     * Sends one start or stop command for a single collector; any value other than
     * _OPT_IN/_OPT_OUT sends nothing. The command name depends on the version reported by the
     * application.
     */
    public void optedAction(int collectorId, int optedValue) {

        StringBuffer logMsg = new StringBuffer("optedAction, collectorId: ");
        logMsg.append(collectorId).append(", optedValue: ").append(convertOptedValue(optedValue));
        Log.v(LOG_TAG, logMsg.toString());
        // Called before the command for its side effect; the returned status is not used.
        Collector.getCampStatus(collectorId);
        // The cast requires the application context to be an ApplicationManager instance,
        // otherwise a ClassCastException is thrown.
        ApplicationManager appMgr = (ApplicationManager) ApplicationManager.getContext();
        int qccTrdVer = appMgr.getQccTrdVersion();
        if(optedValue == _OPT_OUT) {
            // Versions above 21 take the cmdOptout/cmdOptIn commands; 21 and below take
            // stopModuleCamp/startModuleCamp.
            if(qccTrdVer > 21) {
                DMEFacade.SetVendorData("cmdOptout", Integer.toString(collectorId));
            } else {
                DMEFacade.SetVendorData("stopModuleCamp", Integer.toString(collectorId));
            }
        } else if(optedValue == _OPT_IN) {
            if(qccTrdVer > 21) {
                DMEFacade.SetVendorData("cmdOptIn", Integer.toString(collectorId));
            } else {
                DMEFacade.SetVendorData("startModuleCamp", Integer.toString(collectorId));
            }
        }

    }

    /**
     * License-based variant: the collector list is a comma-separated id string. _OPT_IN starts and
     * _OPT_OUT stops the listed collectors under the given license serial, and UNSET or any other
     * value does nothing.
     */
    public void optedAction(String licenseSN, String collectorList, int optedValue) {

        StringBuffer logMsg = new StringBuffer("optedAction, licenseSN: ");
        logMsg.append(licenseSN).append(", collectorList: ").append(collectorList)
                .append(", optedValue: ").append(convertOptedValue(optedValue));
        Log.v(LOG_TAG, logMsg.toString());
        // Runs before each facade call so the native side is set up first.
        DMENativeInterface.initInterface();

        if(optedValue == _OPT_IN) {
            DMEFacade.authStartCamp(licenseSN, collectorList);
        } else if(optedValue == _OPT_OUT) {
            DMEFacade.authStopCamp(licenseSN, collectorList);
        }

    }

    /**
     * Lombok's SneakyThrows lets checked exceptions from the license calls propagate without a
     * throws clause. Applies a global opt value to every collector row in the database except the
     * one id written as a literal.
     */
    @SneakyThrows
    public void setGlbOpt(int optedValue){
        Log.v(LOG_TAG, "setGlbOpt, optedValue: " + convertOptedValue(optedValue));
        List<Integer> collectorList = new ArrayList<Integer>();
        ServiceStatusOpenHelper OpenHelper = ServiceStatusOpenHelper.getInstance(ApplicationManager.getContext());
        SQLiteDatabase db = OpenHelper.getWritableDatabase();
        Cursor cursor = null;
        // Reads every row; only the collector_id column is used.
        String selectQuery = "SELECT  * FROM Collectors";
        try {
            cursor = db.rawQuery(selectQuery, null);
            if (!OptInOutHelper.isCursorEmpty(cursor)) {
                // looping through all rows and adding to list
                if (cursor.moveToFirst()) {
                    do {
                        int collectorId = cursor.getInt(cursor.getColumnIndex("collector_id"));
                        // This collector is excluded from global opt changes, while setSvrOpt
                        // always re-sends its state.
                        if(collectorId != Integer.parseInt("313193383")) {
                            collectorList.add(collectorId);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            // A failure during the scan is only printed, so the method continues with whatever ids
            // were collected before it.
            e.printStackTrace();
        } finally {
            OptInOutHelper.checkCursorAndClose(cursor);
        }
        // On opt-in no GLB_OPT event is recorded here; the state is re-read for each collector
        // after the license install, and only those now reporting _OPT_IN are started.
        if(optedValue == _OPT_IN) {
            if (!collectorList.isEmpty()) {
                List<Integer> optinList = new ArrayList<Integer>();
                String optedList = TextUtils.join(",", collectorList);
                String pkg_name = "";
                // The package chosen here is both licensed and used as the source of the signature
                // hash.
                if(checkQccUI()) {
                    pkg_name = "com.qualcomm.qti.smq";
                } else {
                    pkg_name = "com.qti.qcc";
                }
                // The hash is cloned before use, so the installer gets its own array and its
                // length is passed alongside it.
                byte[] callerHash = IsvService.getSignatureSha256(pkg_name).clone();
                IsvService.authPfmLicenseInstall(pkg_name, optedList, "6200973500040802880", callerHash, callerHash.length, 2, pkg_name, 0L);
                for ( int collId : collectorList) {
                    // Collectors held at an opt-out by a stronger status (for example, ISV_OPTOUT
                    // with no stored global opt-in) stay out of the start list.
                    int newOpted = getOptedState(collId);
                    Log.d(LOG_TAG, "setGlbOpt optin collId: " + collId + ", new Opted: " + convertOptedValue(newOpted));
                    if(newOpted == _OPT_IN) {
                        optinList.add(collId);
                    }
                }
                String strList = TextUtils.join(",", optinList);
                // If no collector ended up opted in, an empty list string is still sent.
                optedAction("6200973500040802880", strList, _OPT_IN);
            }
        } else if(optedValue == _OPT_OUT) {
            if (!collectorList.isEmpty()) {
                for ( int collId : collectorList) {
                    // Each collector gets a GLB_OPT event before the stop; e.g. status NONE
                    // becomes GLB_OPTOUT. The state re-read is only logged, and the stop below
                    // covers every collected id whatever its state.
                    setOptedEvent(collId, OPTED_TYPE_GLB_OPT, optedValue);
                    int newOpted = getOptedState(collId);
                    Log.d(LOG_TAG, "setGlbOpt optout collId: " + collId + ", new Opted: " + convertOptedValue(newOpted));
                }
                String strList = TextUtils.join(",", collectorList);
                optedAction("6200973500040802880", strList, _OPT_OUT);
            }
        }
        // Runs for every optedValue, including values that matched neither branch, with the full
        // scanned list.
        IsvSetDB cmdSetDB = IsvSetDB.getInstance();
        cmdSetDB.collectorMonitoring(collectorList);
    }

    /**
     * Applies a server-default opt value to each entry of a ';'-separated list of names or ids;
     * rowList must be non-null.
     */
    public void setSvrOpt(String rowList, int optedValue){
        Log.v(LOG_TAG, "setSvrOpt, optedValue: " + convertOptedValue(OptedStatusHandle.OPTED_TYPE_SVR_OPT, optedValue));
        // Each entry goes through getCollId, so an unknown name resolves to a generated LTC id
        // rather than being skipped.
        String[] arrCollDirList = rowList.split(";");
        for (String collector : arrCollDirList) {
            int collectorId = getCollId(collector);
            // Status and state are both captured before the event is recorded, so the change can
            // be detected afterwards.
            int currTrans = getCurTransStatus(collectorId);
            int previousOpted = getOptedState(collectorId);
            Log.v(LOG_TAG, "setSvrOpt " + "previous Opted: " + convertOptedValue(previousOpted)
                    + ", currTrans: " + convertTransStatus(currTrans));
            // Example: previous GLB_OPTIN plus SVR_OPTOUT stays GLB_OPTIN in the table, newOpted
            // equals previousOpted (_OPT_IN), and no command is sent.
            setOptedEvent(collectorId, OPTED_TYPE_SVR_OPT, optedValue);
            int newOpted = getOptedState(collectorId);
            Log.v(LOG_TAG, "setSvrOpt " + "new Opted: " + convertOptedValue(newOpted));
            // Collectors previously under an LTC default, and the literal id, are re-sent every
            // time, even when the folded state is unchanged.
            if(currTrans == OPT_TRANS_LTC_DEF_OPTOUT
                    || currTrans == OPT_TRANS_LTC_DEF_OPTIN
                    || collectorId == Integer.parseInt("313193383")) {
                optedAction("6200973500040802880", String.valueOf(collectorId), newOpted);
            } else {
                // Other collectors are commanded only on a change; a newOpted of UNSET matches no
                // branch in optedAction, so nothing is sent then.
                if(newOpted != previousOpted) {
                    optedAction("6200973500040802880", String.valueOf(collectorId), newOpted);
                }
            }
        }
        IsvSetDB cmdSetDB = IsvSetDB.getInstance();
        cmdSetDB.collectorMonitoring(rowList);
    }

    /**
     * Applies LTC default opt values reported by the facade, but only to collectors whose current
     * state is UNSET, so an explicit choice is never replaced by a default.
     */
    public void setLtcDefOpt() {
        // Expected format: entries separated by '|', attributes by ',', and key:value pairs by
        // ':', e.g. "collectorId:42,defaultOptin:2|...".
        String strCollectorList = DMEFacade.GetVendorData("collectorsState");
        Log.v(LOG_TAG, "setLtcDefOpt , strCollectorList : " + strCollectorList);
        if (strCollectorList != null) {
            // The '|' is escaped because split takes a regex.
            String[] collectorListArray = strCollectorList.split("\\|");
            int arrayCnt = collectorListArray.length;
            if(arrayCnt > 0) {
                for (String str : collectorListArray) {
                    // The keys collectorId and defaultOptin are read; other keys are ignored, and
                    // if a key repeats, the last value is kept.
                    String[] attributes = str.split(",");
                    int cnt = attributes.length;
                    if(cnt > 0) {
                        String collectorId = null;
                        String defaultOpt = null;
                        for (String attribute : attributes) {
                            String[] elements = attribute.split(":");
                            // An attribute without ':' ends the whole method, so later entries in
                            // the list are not processed either.
                            if (elements.length < 2)
                                return;
                            if (elements[0] != null && elements[1] != null && elements[0].equals("collectorId"))
                                collectorId = elements[1];
                            else if (elements[0] != null && elements[1] != null && elements[0].equals("defaultOptin"))
                                defaultOpt = elements[1];
                        }

                        Log.d(LOG_TAG, "setLtcDefOpt, collectorId: " + collectorId
                                + ", defaultOpt: " + defaultOpt);
                        // Both values must be all digits before parsing; a non-numeric entry is
                        // skipped without stopping the loop.
                        if (collectorId != null && collectorId.matches("\\d+")
                                && defaultOpt != null && defaultOpt.matches("\\d+")){
                            int previousOpted = getOptedState(Integer.parseInt(collectorId));
                            Log.v(LOG_TAG, "setSvrOpt " + "previous Opted: " + convertOptedValue(previousOpted));
                            // UNSET means status NONE or SVR_ENABLE (see getOptedState); any other
                            // status, including a server disable, keeps its current state.
                            if (previousOpted == UNSET) {
                                int optedValue = Integer.parseInt(defaultOpt);
                                // The digits are used as the raw opt value: 1 maps to
                                // LTC_DEF_OPTOUT and 2 to LTC_DEF_OPTIN, and any other number
                                // gives event NONE, which leaves the status NONE.
                                setOptedEvent(Integer.parseInt(collectorId), OPTED_TYPE_LTC_OPT, optedValue);
                                int newOpted = getOptedState(Integer.parseInt(collectorId));
                                Log.d(LOG_TAG, "setLtcDefOpt new Opted: " + convertOptedValue(newOpted));
                                // Example: "collectorId:42,defaultOptin:2" from status NONE stores
                                // LTC_DEF_OPTIN, newOpted becomes _OPT_IN, which differs from
                                // UNSET, so collector 42 is started.
                                if (newOpted != previousOpted) {
                                    optedAction("6200973500040802880", collectorId, newOpted);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves a name or numeric string to an int id: a signed digit string is parsed directly and
     * throws NumberFormatException past int range; otherwise a map lookup is done, then a
     * generated LTC id.
     */
    public int getCollId(String name) {
        int id = unknown_id;
        // Unlike convertListId, this pattern accepts a leading '+' or '-'.
        if(name != null && name.matches("[+-]?\\d+")) {
            id = Integer.parseInt(name);
        } else {
            // A map entry whose id is 99 cannot be told apart from unknown_id, so the generated id
            // below replaces it as well.
            HashMap<String, String> getMap = QccCollectorMap.getInstance().getCollectorMapTable(ApplicationManager.getContext(), "collectorsMap.json");
            if (getMap != null && !getMap.isEmpty()) {
                for (Map.Entry<String, String> entry : getMap.entrySet()) {
                    if (entry.getKey().equals(name)) {
                        id = Integer.parseInt(entry.getValue());
                        break;
                    }
                }
            }
            // Check generic LTC ID for Dynamic LTC clients if fixed LTC ID can not be found
            if (id == unknown_id) {
                // The generated id depends on the name and on the device flag from
                // DMENativeInterface.
                QccPFMHeader parseHeader = QccPFMHeader.getInstance();
                id = parseHeader.generateLtcClientId(name, DMENativeInterface.IS_QUALCOMM_DEVICE);
            }
        }

        return id;
    }

    /**
     * Forward map lookup returning the id string as stored, or null when the name is absent; the
     * value is not checked to be numeric here.
     */
    public String getCollIdWithStr(String name) {
        String id = null;
        HashMap<String, String> getMap = com.qualcomm.qti.qdma.util.QccCollectorMap.getInstance().getCollectorMapTable(ApplicationManager.getContext(), "collectorsMap.json");
        if (getMap != null && !getMap.isEmpty()) {
            for (Map.Entry<String, String> entry : getMap.entrySet()) {
                if (entry.getKey().equals(name)) {
                    id = entry.getValue();
                    break;
                }
            }
        }
        Log.d(LOG_TAG, "getCollIdWithStr() name: " + name + ", id: " + id);
        return id;
    }

    /**
     * Reverse lookup from id string to name, returning the id itself when unmapped. If two names
     * share an id, which one wins depends on HashMap iteration order.
     */
    public String getCollectorName(String id) {
        String name = id;
        HashMap<String, String> getMap = QccCollectorMap.getInstance().getCollectorMapTable(ApplicationManager.getContext(), "collectorsMap.json");
        if (getMap != null && !getMap.isEmpty()) {
            for (Map.Entry<String, String> entry : getMap.entrySet()) {
                if (entry.getValue().equals(id)) {
                    name = entry.getKey();
                    break;
                }
            }
        }
        return name;
    }

    /**
     * Turns a comma-separated mix of ids and names into a comma-separated id string. Unsigned
     * digit strings are kept verbatim, names are mapped, and unknown names get a generated LTC id.
     */
    public String convertListId(String rowList) {
        String retList = null;
        ArrayList<String> converList = new ArrayList<>();
        // Trailing empty fields are dropped by split, so a list made only of commas gives an empty
        // array and a null result.
        String[] arrList = rowList.split(",");
        QccPFMHeader parseHeader = QccPFMHeader.getInstance();
        if(arrList.length > 0) {
            for (String collector : arrList) {
                // Signed numbers do not match and are treated as names.
                if(collector.matches("\\d+")) {
                    converList.add(collector);
                } else {
                    String getId = getCollIdWithStr(collector);
                    if (getId != null) {
                        converList.add(getId);
                    } else {
                        // Try to find generic LTC ID if fixed ID can not be found.
                        int genId = parseHeader.generateLtcClientId(collector, DMENativeInterface.IS_QUALCOMM_DEVICE);
                        converList.add(Integer.toString(genId));
                    }
                }
            }
        }
        // Null rather than an empty string is returned when nothing converted.
        if(!converList.isEmpty()) {
            retList = TextUtils.join(",", converList);
        }
        Log.d(LOG_TAG, "convertListId() retList: " + retList);
        return retList;
    }

    /**
     * Integer-list form of the conversion above. It also requires the mapped id to be all digits
     * before parsing, and a digit string past int range throws NumberFormatException.
     */
    public ArrayList<Integer> convertListId(String rowList, boolean ignoreMap) {
        ArrayList<Integer> converList = new ArrayList<>();
        String[] arrList = rowList.split(",");
        QccPFMHeader parseHeader = QccPFMHeader.getInstance();
        if(arrList.length > 0) {
            for (String collector : arrList) {
                // Example: "12,foo" gives [12, id of foo], where foo's id comes from the map or,
                // failing that, is generated.
                if(collector.matches("\\d+")) {
                    converList.add(Integer.parseInt(collector));
                } else {
                    String getId = getCollIdWithStr(collector);
                    if (getId != null && getId.matches("\\d+")) {
                        converList.add(Integer.parseInt(getId));
                    } else {
                        // Try to find generic LTC ID if fixed ID can not be found.
                        int genId = parseHeader.generateLtcClientId(collector, DMENativeInterface.IS_QUALCOMM_DEVICE);
                        converList.add(genId);
                    }
                }
            }
        }
        Log.d(LOG_TAG, "convertListId() converList: " + converList.toString());
        return converList;
    }

    /**
     * Returns null for a type outside 1..5.
     */
    public String getOptedKey(int optedType) {
        String optedKey = optedKeyMap.get(optedType);
        Log.d(LOG_TAG, "getOptedKey() type: " + optedType
                + ", optedKey: " + optedKey);
        return optedKey;
    }

    /**
     * Enables the uploader for each collector in a comma-separated list of names or ids; a null
     * list does nothing.
     */
    public void enabledDefautUpDropbox(final String collList) {
        if(collList != null) {
            Log.d(LOG_TAG, "enabledDefautUpDropbox list: " + collList);
            ArrayList<Integer> convertList = convertListId(collList, false);
            for (int collector : convertList) {
                // The list is converted first, so unknown names reach the uploader as generated
                // LTC ids.
                com.qualcomm.qti.qdma.collector.Collector.enable_uploader(collector);
            }
        }
    }

    /**
     * Maps (optedType, value) to an event and looks up optTransitionTable[current][event];
     * currTransStatus must be 0..10. The collId is only used for logging.
     */
    public int getNewTransStatus(final int collId, final int optedType, int currTransStatus, final int value) {
        int newTransStatus = 0;
        int newEvent = 0;
        // A value other than _OPT_IN/_OPT_OUT, or an unknown type, leaves newEvent at
        // OPT_TRANS_NONE, which resets any status to NONE.
        switch(optedType) {
            case OPTED_TYPE_SVR_EN:
                if(value == _OPT_OUT) {
                    newEvent = OPT_TRANS_SVR_DISABLE;
                } else if(value == _OPT_IN) {
                    newEvent = OPT_TRANS_SVR_ENABLE;
                }
                break;
            case OPTED_TYPE_GLB_OPT:
                if(value == _OPT_OUT) {
                    newEvent = OPT_TRANS_GLB_OPTOUT;
                } else if(value == _OPT_IN) {
                    newEvent = OPT_TRANS_GLB_OPTIN;
                }
                break;
            case OPTED_TYPE_ISV_OPT:
                if(value == _OPT_OUT) {
                    newEvent = OPT_TRANS_ISV_OPTOUT;
                } else if(value == _OPT_IN) {
                    newEvent = OPT_TRANS_ISV_OPTIN;
                }
                break;
            case OPTED_TYPE_SVR_OPT:
                if(value == _OPT_OUT) {
                    newEvent = OPT_TRANS_SVR_OPTOUT;
                } else if(value == _OPT_IN) {
                    newEvent = OPT_TRANS_SVR_OPTIN;
                }
                break;
            case OPTED_TYPE_LTC_OPT:
                if(value == _OPT_OUT) {
                    newEvent = OPT_TRANS_LTC_DEF_OPTOUT;
                } else if(value == _OPT_IN) {
                    newEvent = OPT_TRANS_LTC_DEF_OPTIN;
                }
                break;
        }

        // Example: current SVR_DISABLE (1) with value _OPT_IN for SVR_EN gives event SVR_ENABLE
        // (2) and the result PREV_OPT_ST_OR_ENABLE (11).
        newTransStatus = optTransitionTable[currTransStatus][newEvent];
        StringBuffer logMsg = new StringBuffer("getNewTransStatus() ");
        logMsg.append("collId: ").append(collId)
              .append(", type: ").append(convertOptedType(optedType))
              .append(", value: ").append(convertOptedValue(optedType, value))
              .append(", currentStatus: ").append(convertTransStatus(currTransStatus))
              .append(", newEvent: ").append(convertTransStatus(newEvent))
              .append(", newTransStatus: ").append(convertTransStatus(newTransStatus));
        Log.d(LOG_TAG, logMsg.toString());
        return newTransStatus;
    }

    /**
     * Dumps the Collectors table through the helper; it does nothing unless the native-interface
     * device flag is set.
     */
    public void displayCollectorDB() {
        if (DMENativeInterface.IS_QUALCOMM_DEVICE) {
            ServiceStatusOpenHelper OpenHelper = ServiceStatusOpenHelper.getInstance(ApplicationManager.getContext());
            SQLiteDatabase db = OpenHelper.getWritableDatabase();
            OpenHelper.getTableAllCulumns(db, "Collectors");
        }
    }

    /**
     * Log text for a status code; any unmapped code, including PREV_OPT_ST_OR_ENABLE, prints
     * "NONE".
     */
    public static String convertTransStatus(int status) {
        String transStr = convTransMap.get(status);
        if(transStr == null) transStr = "NONE";
        return transStr;
    }

    /**
     * Log text for an opted type, with "NONE" for codes outside 1..5.
     */
    public static String convertOptedType(int optedType) {
        String optedTypeStr = optedTypeMap.get(optedType);
        if(optedTypeStr == null) optedTypeStr = "NONE";
        return optedTypeStr;
    }

    /**
     * For the server switch type, 1 and 2 read as DISABLE/ENABLE and MISSING falls to "UNSET";
     * other types use OPT_OUT/OPT_IN/MISSING.
     */
    public static String convertOptedValue(int optedType, int value) {
        String optedValue = "UNSET";
        if(optedType == OPTED_TYPE_SVR_EN) {
            if(value == _OPT_OUT) {
                optedValue = "DISABLE";
            } else if(value == _OPT_IN) {
                optedValue = "ENABLE";
            }
        } else {
            if(value == _OPT_OUT) {
                optedValue = "OPT_OUT";
            } else if(value == _OPT_IN) {
                optedValue = "OPT_IN";
            } else if(value == MISSING) {
                optedValue = "MISSING";
            }
        }
        return optedValue;
    }

    /**
     * Type-free variant; values 4 (_DISABLED) and 5 (_ENABLED) both print "UNSET".
     */
    public static String convertOptedValue(int value) {
        String optedValue = "UNSET";
        if(value == _OPT_OUT) {
            optedValue = "OPT_OUT";
        } else if(value == _OPT_IN) {
            optedValue = "OPT_IN";
        } else if(value == MISSING) {
            optedValue = "MISSING";
        }
        return optedValue;
    }
}
