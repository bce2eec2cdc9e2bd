/*
 * Reads collector records from vendor data through DMEFacade and turns them into JSON or lookup
 * maps. Each source string holds records separated by '|', each record holds fields separated by
 * ',', and each field is a key:value pair keyed by the constants below. getJsonCollectorList
 * writes one JSON object per record through setCollectorInfo, which calls getLicenseList to fill
 * the optInBy array. For collectors that are not yet registered, getJsonCollectorList also pushes
 * default opt-in values into OptedStatusHandle. A single shared instance is created eagerly and
 * returned by getmInstance, and the class keeps no state between calls.
 */
package com.qualcomm.qti.qdma.util;

import android.util.JsonWriter;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.authmgr.providers.OptedStatusHandle;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class QccCollectorsInfo {
    private static final String LOG_TAG = "QccCollectorsInfo";
    /**
     * Created when the class loads; with no mutable fields, every caller shares this one stateless
     * instance.
     */
    private static QccCollectorsInfo mInstance = new QccCollectorsInfo();

    /************** LTC Collector list data ***************/
    public static final String sCampaignId       = "campaignId";
    /**
     * These keys must match field names in the vendor string exactly, because parsing compares the
     * text before the first ':' with equals.
     */
    public static final String sCollectorId      = "collectorId";
    public static final String sCollectorList    = "CollectorList";
    public static final String sVersion          = "version";
    public static final String sLtcName          = "name";
    public static final String sStatus           = "status";
    public static final String sLicenseSn        = "licenseSn";
    public static final String sOptInBy          = "optInBy";
    public static final String sQuantity         = "quantity";
    public static final String sLtcDefaultOptIn  = "defaultOptin";

    // define collector status
    public static final String sCollectorStatus_NOT_RUNNING          = "NOT_RUNNING";
    /**
     * Status labels written by setCollectorInfo; NOT_RUNNING and STOPPED may get a ',' and an
     * opted label appended, as in "STOPPED,OPT-OUT".
     */
    public static final String sCollectorStatus_ACTIVE               = "ACTIVE";
    public static final String sCollectorStatus_STOPPED              = "STOPPED";
    public static final String sCollectorStatus_RUNNING              = "RUNNING";
    public static final String sCollectorStatus_COMPLETED            = "COMPLETED";
    public static final String sCollectorStatus_TERMINATED           = "TERMINATED";
    public static final String sCollectorStatus_NOT_EXIST            = "NOT_EXIST";
    public static final String sCollectorStatus_UNKNOWN              = "UNKNOWN";
    /**
     * Query keys passed to DMEFacade.GetVendorData: the first feeds getLtcOptInList, the second
     * getJsonCollectorList.
     */
    public static final String GET_COLLECTORList                     = "collectors_list";
    public static final String GET_COLLECTORSTATE                    = "collectorsState";
    /**
     * Opted labels chosen by setCollectorInfo from the integer map state: 0 UNSET, 1 OPT-OUT, 2
     * OPT-IN, 4 DISABLED, 5 ENABLED.
     */
    public static final String sOPT_IN                               = "OPT-IN";
    public static final String sOPT_OUT                              = "OPT-OUT";
    public static final String sOPT_ENABLED                          = "ENABLED";
    public static final String sOPT_DISABLED                         = "DISABLED";
    public static final String sOPT_UNSET                            = "UNSET";



    public static QccCollectorsInfo getmInstance() {
        return mInstance;
    }

        /**
         * @method name : getJsonCollectorList
         * @description : get client state value from QFD
         *                sync the data with FPM module
         */
        public String getJsonCollectorList() {
            // The writer streams straight into sw, so the finished text is read from sw only after
            // close succeeds.
            StringWriter sw = new StringWriter();
            JsonWriter writer = new JsonWriter(sw);

            // get the client state information, and sync with FPM module
            String jsonStr = "{\"version\":\"1\",\"collectorList\":[]}";
            // A string such as "collectorId:7,status:0,defaultOptin:2|collectorId:9,status:1"
            // would be parsed as two records.
            String strCollectorList = DMEFacade.GetVendorData(QccCollectorsInfo.GET_COLLECTORSTATE);
            Log.i(LOG_TAG, "getClientState , strCollectorList : " + strCollectorList);

            // When the vendor data is null or holds no record, or writing throws IOException, the
            // fixed fallback string above is returned unchanged.
            if (strCollectorList != null) {
                try {
                    // split drops trailing empty strings but keeps a lone empty one, so an empty
                    // vendor string still yields one record whose fields all stay null and are
                    // written as "empty" with status UNKNOWN.
                    String[] collectorListArray = strCollectorList.split("\\|");
                    if (collectorListArray.length > 0) {
                        // create new Handler, sync data with FPM
                        OptedStatusHandle optedHandler = OptedStatusHandle.getInstance();

                        // The output shape is {"version":"v1","CollectorList":[...]}, with one
                        // object per record written by setCollectorInfo.
                        writer.beginObject().name("version").value("v1");
                        writer.name("CollectorList").beginArray();
                        for (String collectorList : collectorListArray) {
                            String[] attributes = collectorList.split(",");
                            if (attributes.length > 0) {
                                String strCollectorId = null;
                                String strVersion = null;
                                String strName = null;
                                String strCampaignId = null;
                                String strStatus = null;
                                String strOptIn = null;
                                String strQuantity = null;

                                for (String strOptIn1 : attributes) {
                                    // A field is kept only if splitting on ':' gives at least a
                                    // key and a value, and only the text between the first and
                                    // second ':' is taken as the value.
                                    String[] elements = strOptIn1.split(":");
                                    if (elements.length > 1) {
                                        // A later field with the same key overwrites an earlier
                                        // one; unknown keys and licenseSn are ignored, since
                                        // license numbers come separately from getLicenseList.
                                        if ((elements[0] != null) && (elements[1] != null)
                                                && elements[0].equals(sCollectorId)) {
                                            strCollectorId = elements[1];
                                        } else if ((elements[0] != null) && (elements[1] != null)
                                                && elements[0].equals(sVersion)) {
                                            strVersion = elements[1];
                                        } else if ((elements[0] != null) && (elements[1] != null)
                                                && elements[0].equals(sLtcName)) {
                                            strName = elements[1];
                                        } else if ((elements[0] != null) && (elements[1] != null)
                                                && elements[0].equals(sCampaignId)) {
                                            strCampaignId = elements[1];
                                        } else if ((elements[0] != null) && (elements[1] != null)
                                                && elements[0].equals(sStatus)) {
                                            strStatus = elements[1];
                                        } else if ((elements[0] != null) && (elements[1] != null)
                                                && elements[0].equals(sLicenseSn)) {
                                            // license SN is not used here
                                        } else if ((elements[0] != null) && (elements[1] != null)
                                                && elements[0].equals(sLtcDefaultOptIn)) {
                                            strOptIn = elements[1];
                                        } else if ((elements[0] != null) && (elements[1] != null)
                                                && elements[0].equals(sQuantity)) {
                                            strQuantity = elements[1];
                                        }
                                    }
                                }

                                int previousOpted = 0;
                                // setCollectorInfo runs before the default opt-in step below, so
                                // the opted label in this record's status is read from
                                // OptedStatusHandle as it stands before that step.
                                setCollectorInfo(writer, strCollectorId, strVersion, strName,
                                        strCampaignId, strStatus, strQuantity);

                                // require strCollectorId and strOptIn are number strings
                                if ((strCollectorId != null) && (strCollectorId.matches("\\d+")) &&
                                        (strOptIn != null) && (strOptIn.matches("\\d+"))) {
                                    // The digit check does not bound the length, so the id must
                                    // fit in an int for parseInt to succeed.
                                    int collId = Integer.parseInt(strCollectorId);
                                    previousOpted = optedHandler.getOptedState(collId);
                                    Log.d(LOG_TAG, "getClientState previous Opted: "
                                            + OptedStatusHandle.convertOptedValue(previousOpted));
                                    // Only collectors that OptedStatusHandle does not report as
                                    // registered get their defaultOptin applied; registered ones
                                    // keep their current state.
                                    boolean bRegistered = optedHandler.bLtcRegistered(strCollectorId);
                                    Log.d(LOG_TAG, "collector:" + strCollectorId + " bRegistered: " + bRegistered);

                                    // ltc not registered, set default opt-in or out value
                                    if (!bRegistered) {
                                        int optedValue = Integer.parseInt(strOptIn);
                                        optedHandler.setOptedEvent(Integer.parseInt(strCollectorId),
                                                5, optedValue);

                                        // The state is read again after setOptedEvent so that
                                        // optedAction runs only on a real change: a previous 1 and
                                        // a new 2 trigger it, while 2 and 2 do not.
                                        int newOpted = optedHandler.getOptedState(collId);
                                        Log.d(LOG_TAG, "getClientState new Opted: "
                                                + OptedStatusHandle.convertOptedValue(newOpted));

                                        // opted state changed, let fpm update its database
                                        if (newOpted != previousOpted) {
                                            optedHandler.optedAction("6200973500040802880", strCollectorId,
                                                    newOpted);
                                        }
                                    }
                                }
                            }
                        }//end for (String collectorList : collectorListArray)
                        writer.endArray();
                        writer.endObject();
                    }
                    // If no record was written, because the input consisted only of '|' characters
                    // and split to zero records, close meets an incomplete document and throws
                    // IOException. In that case jsonStr is never replaced and the fallback string
                    // is returned.
                    writer.close();

                    jsonStr = sw.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return jsonStr;
        }

         //get the collectors opt in status and collectorId list
    public HashMap<String, String> getLtcOptInList() {
        Log.i(LOG_TAG, "getLtcOptIn");

        // Maps collectorId text to defaultOptin text as found in the collectors_list data, so
        // "collectorId:7,defaultOptin:2|collectorId:9" gives {7=2, 9=null}.
        HashMap<String, String> ltcOptInList = new HashMap<>();

        // filter collectors level string
        String strCollectorList = DMEFacade.GetVendorData(GET_COLLECTORList);
        // When the vendor data is null, the method returns an empty map.
        if (strCollectorList != null) {
            String[] collectorListArray = strCollectorList.split("\\|");
            // filter all collector information
            if (collectorListArray.length > 0) {
                for (String collectorList : collectorListArray) {
                    String[] attributes = collectorList.split(",");
                    if (attributes.length > 0) {
                        String strCollectorId = null;
                        String strOptIn = null;
                        for (String strOptIn1 : attributes) {
                            // filter single collector information
                            String[] elements = strOptIn1.split(":");
                            if (elements.length > 1) {
                               if ((elements[0] != null) && (elements[1] != null) && elements[0].equals(sCollectorId)) {
                                   // collector Id:value
                                   strCollectorId = elements[1];
                               } else if ((elements[0] != null) && (elements[1] != null) && elements[0].equals(sLtcDefaultOptIn)) {
                                   // opt in value
                                   strOptIn = elements[1];
                               }
                            }
                        }
                        Log.d(LOG_TAG, "ltcOptInList strCollectorId: " + strCollectorId +
                            " , strOptIn: " + strOptIn);
                        // A record without collectorId is stored under the null key, and a later
                        // record with the same id replaces the earlier one; HashMap accepts both.
                        ltcOptInList.put(strCollectorId, strOptIn);
                    }
                }
            }
        }
        return ltcOptInList;
    }

    // add the license sn list for the collector
    public ArrayList<String> getLicenseList(String collectorId) {
        // get license list
        Log.d(LOG_TAG, "getLicenseList, collectorId: " + collectorId);
        ArrayList<String> licSnList = new ArrayList<>();
        // The query key joins a fixed prefix and the collector id with ';'.
        String strLicSnList = DMEFacade.GetVendorData("LicenseSNList;"+collectorId);
        // A reply that contains the text "empty" anywhere counts as no licenses. Otherwise ';'
        // separates serial numbers, so "A1;B2" gives [A1, B2].
        if ((strLicSnList != null) && (!strLicSnList.contains("empty"))) {
            String[] listSn = strLicSnList.split(";");
            if (listSn.length > 0) {
                licSnList.addAll(Arrays.asList(listSn));
            }
        }
        Log.d(LOG_TAG, "getLicenseList, licSnList: " + licSnList.toString());
        return licSnList;
    }

    // set collectors information to JsonWriter
    public void setCollectorInfo(JsonWriter jsonWriter, String collectorId,
            String version, String ltcName, String CampaignId, String status, String quantity) {

        StringBuffer logMsg = new StringBuffer("setCollectorInfo collectorId: ");
        logMsg.append(collectorId).append(", version: ").append(version).append(", ltcName: ")
                .append(ltcName).append(", status: ").append(status).append(", quantity: ")
                .append(quantity);
        Log.d(LOG_TAG, logMsg.toString());

        // The status stays UNKNOWN when status is null, and also for any code outside "0" to "4".
        String sStatus = sCollectorStatus_UNKNOWN;

        try {
            jsonWriter.beginObject();
            // optInBy is written only for a numeric collectorId, and then always as an array,
            // possibly empty. A missing or non-numeric id is written as the string "empty" and
            // gets no optInBy.
            if ((collectorId != null) && (collectorId.matches("\\d+"))) {
                jsonWriter.name("collectorId").value(Integer.parseInt(collectorId));
                ArrayList<String> lisnList = getLicenseList(collectorId);
                // license SN list of the collector
                jsonWriter.name("optInBy").beginArray();
                if ((lisnList != null) && (lisnList.size() > 0)) {
                    for (String sn : lisnList) {
                        jsonWriter.value(sn);
                    }
                }
                jsonWriter.endArray();
            } else {
                jsonWriter.name("collectorId").value("empty");
            }

            // A numeric version is written as a JSON number and anything else as the string
            // "empty", so "v2" becomes "empty".
            if ((version != null) && (version.matches("\\d+"))) {
                jsonWriter.name("version").value(Integer.parseInt(version));
            } else {
                jsonWriter.name("version").value("empty");
            }

            if (ltcName != null) {
                jsonWriter.name("name").value(ltcName);
            } else {
                jsonWriter.name("name").value("empty");
            }

            if (CampaignId != null) {
                jsonWriter.name("campaignId").value(CampaignId);
            } else {
                jsonWriter.name("campaignId").value("empty");
            }

            // handle opt in/out status first
            if (status != null) {
                String strOpted = null;
                // The suffix is the collector's opted state, looked up only for a numeric
                // collectorId. A mapped value with no case here, such as 3, leaves no suffix.
                if ((collectorId != null) && (collectorId.matches("\\d+"))) {
                    OptedStatusHandle optedHandler = OptedStatusHandle.getInstance();
                    int statusValue = optedHandler.getOptedMapState(Integer.parseInt(collectorId));
                    switch (statusValue) {
                        case 0:
                            strOpted = sOPT_UNSET;
                            break;
                        case 1:
                            strOpted = sOPT_OUT;
                            break;
                        case 2:
                            strOpted = sOPT_IN;
                            break;
                        case 4:
                            strOpted = sOPT_DISABLED;
                            break;
                        case 5:
                            strOpted = sOPT_ENABLED;
                            break;
                        default:
                            break;
                    }
                }

                // handler the collectors status
                switch (status) {
                    // Example: status "0" of a collector opted in gives "NOT_RUNNING,OPT-IN". "2"
                    // and "3" both give STOPPED. The suffix is added only for 0, 2 and 3.
                    case "0":
                        if (strOpted != null) {
                            sStatus = sCollectorStatus_NOT_RUNNING + "," + strOpted;
                        } else {
                            sStatus = sCollectorStatus_NOT_RUNNING;
                        }
                        break;
                    case "1":
                        sStatus = sCollectorStatus_ACTIVE;
                        break;
                    case "2":  // fall through
                    case "3":
                        if (strOpted != null) {
                            sStatus = sCollectorStatus_STOPPED + "," + strOpted;
                        } else {
                            sStatus = sCollectorStatus_STOPPED;
                        }
                        break;
                    case "4":
                        sStatus = sCollectorStatus_NOT_EXIST;
                        break;
                    default:
                        sStatus = sCollectorStatus_UNKNOWN;
                        break;
                }
            }

            // quantity is written as a string even when it holds only digits.
            if (quantity != null) {
                jsonWriter.name("quantity").value(quantity);
            } else {
                jsonWriter.name("quantity").value("empty");
            }

            Log.d(LOG_TAG, "setCollectorInfo sStatus: " + sStatus);
            // status is written last, so the key order is collectorId, optInBy, version, name,
            // campaignId, quantity, status.
            jsonWriter.name("status").value(sStatus);
            jsonWriter.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // check the json format is valid
    public boolean validJsonFormat(String jsonStr) {
        Log.d(LOG_TAG, "validJsonFormat jsonStr: " + jsonStr);
        boolean isValid;
        try {
            // Will create a JSONObject. Need to check exception
            new JSONObject(jsonStr);
            isValid = true;
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "no valid json");
            isValid = false;
        }
        return isValid;
    }

}
