/*
 * Reads an uploader policy JSON file and turns it into policy data objects, client id lists or
 * single string settings. The file is a root object whose first key is "policy", holding an array
 * of per-client objects. parse walks that array through parseReadMainObject, which hands a
 * matching client's "dataType" array to parseReadArray, and each parsed entry is appended to the
 * shared transPolicies list. parseIds and parseGetValue (through getValueFromObject) walk the same
 * shape for other answers, and getDefaultPolicies appends hard-coded entries to the same list. The
 * list is never cleared, so entries from every parse and getDefaultPolicies call on one instance
 * accumulate.
 */
package com.qualcomm.qti.qdma.uploader;

import android.util.JsonReader;
import android.util.JsonToken;

import com.qualcomm.qti.innodme.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class UploaderPolicyParser {
    private static final String LOG_TAG = "UploaderPolicyParser";

    /**
     * Result list shared by parse, getDefaultPolicies and getTransPolicies. Callers receive this
     * same list object rather than a copy, so later calls also change lists already handed out.
     */
    private List<UploaderPolicyParserData> transPolicies = new ArrayList<UploaderPolicyParserData>();
    /**
     * Scratch reference to the entry being built. parseReadArray and getDefaultPolicies assign a
     * new object before filling each entry, so each list element is a distinct object.
     */
    private UploaderPolicyParserData transPolicy;
    /**
     * Scratch holder for the last string read by parseReadArray. The other methods declare local
     * variables of the same name that shadow it.
     */
    private String contentStr = null;
    /**
     * Upper bound of the collector id loop in getDefaultPolicies: values 1 to 19 are visited and
     * seven of them are skipped.
     */
    private static final int numDataTypes = 19;
    /**
     * Seven days in seconds, 7 * 24 * 60 * 60 = 604800. Used when a policy gives expiration "0",
     * and for every default entry of client 300.
     */
    private static final int EXPIRATION_DROP_WEEK = 604800;

    // Below tag names must be matched policy file changes
    public static final String TAG_NAME_POLICY = "policy";
    /**
     * The parsers switch on these exact strings, so a key spelled differently in the file falls to
     * a default branch, where it is logged and skipped.
     */
    public static final String TAG_RATE_LIMIT = "rateLimit";
    public static final String TAG_CONNECTION_TIME = "connTimer";
    public static final String TAG_NAME = "name";
    public static final String TAG_COLLECTOR_ID = "collectorId";
    public static final String TAG_PRIVACY_GRANT = "privacyGrant";
    public static final String TAG_EXPRIATION = "expiration";
    public static final String TAG_MIN_CONNGRANT = "minConnGrant";
    public static final String TAG_CLIENTID = "clientId";
    public static final String TAG_DATA_TYPE = "dataType";
    public static final String TAG_FILE_DELIVERY_TYPE = "fileDeliveryType";
    public static final String TAG_RESERVE_ITEM_1 = "policyItem1";
    public static final String TAG_RESERVE_ITEM_2 = "policyItem2";
    public static final String TAG_RESERVE_ITEM_3 = "policyItem3";
    public static final String TAG_RESERVE_ITEM_4 = "policyItem4";
    public static final String TAG_RESERVE_ITEM_5 = "policyItem5";
    /**
     * quotaSize and fileDeliveryType are only read by parseGetValue; parse and parseIds skip them.
     */
    public static final String TAG_QUOTA_SIZE = "quotaSize";

    public UploaderPolicyParser() {
    }

    /**
     * Returns the live accumulated list, including anything added by earlier parse or
     * getDefaultPolicies calls.
     */
    public List<UploaderPolicyParserData> getTransPolicies() {
        return transPolicies;
    }

    /**
     * Consumes one dataType array, building one entry per object and appending it in file order.
     * Numeric fields are read with nextString, which returns a JSON number in string form, and are
     * set only when the text is all digits. A negative, signed or decimal value therefore leaves
     * that field untouched by this method. Exceptions are not caught here and reach the catch
     * block in parse.
     */
    private void parseReadArray(JsonReader reader) throws IOException, IllegalStateException {

        // The data type value is an array of policy objects
        reader.beginArray();

        // Read array
        while (reader.hasNext()) {
            // beginObject throws IllegalStateException when an array element is not an object,
            // which aborts the whole parse.
            reader.beginObject();
            // A fresh object per element, so fields missing in one element are not carried over
            // from the previous one.
            transPolicy = new UploaderPolicyParserData();

            // Read object
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {

                    // An empty name string is ignored, leaving the name unset for this entry.
                    case TAG_NAME: {
                        if ((contentStr = reader.nextString()) != null
                                && !contentStr.isEmpty()) {
                            transPolicy.setDataTypeName(contentStr);
                        }
                        break;
                    }

                    case TAG_COLLECTOR_ID: {
                        if ((contentStr = reader.nextString()) != null
                                && !contentStr.isEmpty()) {
                            // An all-digit string beyond int range, such as 99999999999, passes
                            // this check. Integer.parseInt then throws NumberFormatException,
                            // which parse turns into a null result.
                            if (contentStr.matches("\\d+")) {
                                transPolicy.setCollectorIdId(
                                        Integer.parseInt(contentStr));
                            }
                        }
                        break;
                    }

                    case TAG_PRIVACY_GRANT: {
                        if ((contentStr = reader.nextString()) != null
                                && !contentStr.isEmpty()) {
                            if (contentStr.matches("\\d+")) {
                                transPolicy.setPrivacyGrant(
                                        Integer.parseInt(contentStr));
                            }
                        }
                        break;
                    }

                    case TAG_RATE_LIMIT: {
                        if ((contentStr = reader.nextString()) != null
                        && !contentStr.isEmpty()) {
                            if (contentStr.matches("\\d+")) {
                                // Only the exact text "0" is replaced with 14. For example, "00"
                                // passes the digit check, is not equal to "0", and is stored as
                                // rate limit 0.
                                if (!contentStr.equals("0")) {
                                    transPolicy.setRateLimit(
                                            Integer.parseInt(contentStr));
                                } else {
                                    transPolicy.setRateLimit(14);
                                }
                            }
                        }
                        break;
                    }

                    case TAG_EXPRIATION: {
                        if ((contentStr = reader.nextString()) != null
                                && !contentStr.isEmpty()) {
                            if (contentStr.matches("\\d+")) {
                                // As with rateLimit, a literal "0" becomes EXPIRATION_DROP_WEEK
                                // (604800) while "00" is stored as 0. Long.parseLong accepts
                                // values up to 9223372036854775807, well past the int limit of the
                                // other fields.
                                if (!contentStr.equals("0")) {
                                    transPolicy.setExpiration(
                                            Long.parseLong(contentStr));
                                } else {
                                    transPolicy.setExpiration(EXPIRATION_DROP_WEEK);
                                }
                            }
                        }
                        break;
                    }

                    case TAG_MIN_CONNGRANT: {
                        if ((contentStr = reader.nextString()) != null
                                && !contentStr.isEmpty()) {
                            if (contentStr.matches("\\d+")) {
                                int connGrantValue = Integer.parseInt(contentStr);
                                // Values 0 and 1 are kept and anything larger is forced to 0, so
                                // "1" gives 1 and "5" gives 0. The string is parsed a second time
                                // below, with the same result as connGrantValue.
                                if (connGrantValue <= 1) {
                                    transPolicy.setMinConnetionGrant(
                                            Integer.parseInt(contentStr));
                                } else {
                                    transPolicy.setMinConnetionGrant(0);
                                }
                            }
                        }
                        break;
                    }

                    case TAG_CONNECTION_TIME: {
                        if ((contentStr = reader.nextString()) != null
                                && !contentStr.isEmpty()) {
                            if (contentStr.matches("\\d+")) {
                                // Stored as given with no zero substitution, so "0" sets the timer
                                // to 0.
                                transPolicy.setConnectionTimer(
                                        Integer.parseInt(contentStr));
                            }
                        }
                        break;
                    }

                    // Unknown keys inside a dataType entry, including reserve items, are skipped
                    // whole with skipValue. This keeps the reader aligned for the next nextName
                    // call.
                    default: {
                        Log.w(LOG_TAG, "Unknown name in JSON: " + name);
                        reader.skipValue();
                        break;
                    }
                }
            }

            // end of an objects
            reader.endObject();

            // add it to the policy list
            transPolicies.add(transPolicy);

        }
        // Closes the dataType array; the caller then continues with the next key of the client
        // object.
        reader.endArray();
    }

    /**
     * Reads one element of the policy array and parses its dataType array only when a clientId
     * seen before it equals clientID. Because the object is read in a single pass, clientId must
     * come before dataType in the file; with the order reversed the array is skipped and nothing
     * is added. A non-object element is skipped and false is returned. parse ignores the return
     * value either way.
     */
    private boolean parseReadMainObject(JsonReader reader, String clientID)
            throws IOException, IllegalStateException {
        // Starts false for each object, so a match in one object never enables dataType parsing in
        // the next.
        boolean findClientID = false;

        // check first object with beginObject
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            Log.e(LOG_TAG, "parseReadMainObject - begin with array,  invalid file");
            reader.skipValue();
            return false;
        }

        // begin with objec
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case TAG_DATA_TYPE: {
                    // if doesn't found clientID, skip whole object.
                    if (findClientID) {
                        // A second dataType key after a matching clientId is parsed as well, and
                        // its entries are appended too.
                        parseReadArray(reader);
                    } else {
                        reader.skipValue();
                    }
                    break;
                }
                case TAG_CLIENTID: {
                    // A JSON number is accepted in string form, so 300 and "300" both match
                    // clientID "300". A JSON null or nested value makes nextString throw, and a
                    // null clientID argument makes equals throw; parse catches both.
                    String contentStr = reader.nextString();
                    // A later clientId key in the same object overwrites the flag, so only the
                    // most recent one governs the dataType keys after it.
                    if (clientID.equals(contentStr)) {
                        findClientID = true;
                    } else {
                        findClientID = false;
                    }
                    break;
                }
                // These keys are expected but not needed for policy entries, so they are skipped
                // without the unknown-tag warning.
                case TAG_QUOTA_SIZE:
                case TAG_FILE_DELIVERY_TYPE:
                case TAG_RESERVE_ITEM_1:
                case TAG_RESERVE_ITEM_2:
                case TAG_RESERVE_ITEM_3:
                case TAG_RESERVE_ITEM_4:
                case TAG_RESERVE_ITEM_5: {
                    reader.skipValue();
                    break;
                }
                default: {
                    Log.w(LOG_TAG, "Unknown tag: " + name);
                    reader.skipValue();
                    break;
                }
            }
        }

        // Checks the closing token explicitly and returns false rather than letting endObject
        // throw.
        if (reader.peek() == JsonToken.END_OBJECT) {
            reader.endObject();
        } else {
            Log.e(LOG_TAG, "parseReadMainObject - need to get END_OBJECT,  invalid file");
            return false;
        }
        return true;
    }

    /**
     * Reads one policy-array object and returns the string of the key named by element, but only
     * when that key comes after a clientId equal to clientID. element is compared with the key
     * name, so only "fileDeliveryType" or "quotaSize" can ever yield a value; any other element
     * returns null. If the wanted key appears twice after a match, the later one wins within this
     * object.
     */
    private String getValueFromObject(JsonReader reader, String clientID, String element)
            throws IOException, IllegalStateException {
        String value = null;
        Log.d(LOG_TAG, "getValueFromObject clientID : " + clientID + " / element : " + element);
        boolean findClientID = false;

        // check first object with beginObject
        if (reader.peek() != JsonToken.BEGIN_OBJECT) {
            Log.e(LOG_TAG, "getValueFromObject - begin with object,  invalid file");
            // The non-object element is consumed so the caller's loop can move on to the next
            // array element.
            reader.skipValue();
            return null;
        }

        // begin with objec
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case TAG_FILE_DELIVERY_TYPE: {
                    // The value is read even when it is not wanted, because every value must be
                    // consumed before the next nextName call.
                    String contentStr = reader.nextString();
                    if (findClientID && element.equals(name)) {
                        value = contentStr;
                    }
                    break;
                }
                case TAG_CLIENTID: {
                    String contentStr = reader.nextString();
                    Log.d(LOG_TAG, "clientId : " + contentStr);
                    if (clientID.equals(contentStr)) {
                        findClientID = true;
                    } else {
                        findClientID = false;
                    }
                    break;
                }
                case TAG_QUOTA_SIZE: {
                    String contentStr = reader.nextString();
                    if (findClientID && element.equals(name)) {
                        value = contentStr;
                    }
                    break;
                }
                // dataType arrays are skipped here because only client-level settings are looked
                // up.
                case TAG_DATA_TYPE:
                case TAG_RESERVE_ITEM_1:
                case TAG_RESERVE_ITEM_2:
                case TAG_RESERVE_ITEM_3:
                case TAG_RESERVE_ITEM_4:
                case TAG_RESERVE_ITEM_5: {
                    reader.skipValue();
                    break;
                }
                default: {
                    Log.w(LOG_TAG, "Unknown tag: " + name);
                    reader.skipValue();
                    break;
                }
            }
        }

        // Returns null if the object does not close where expected; parseGetValue treats null as
        // "no value" and moves on.
        if (reader.peek() == JsonToken.END_OBJECT) {
            reader.endObject();
        } else {
            Log.e(LOG_TAG, "getValueFromObject - need to get END_OBJECT,  invalid file");
            return null;
        }
        return value;
    }

    /**
     * Parses the policy file for one client and returns the shared transPolicies list with that
     * client's dataType entries appended. Only the first key of the root object is examined. If
     * that key is not "policy", or a second root key follows, the END_OBJECT check fails and null
     * is returned. Any exception is logged and yields null, but entries appended before the
     * failure stay in the list.
     */
    public List<UploaderPolicyParserData> parse(FileInputStream in, String clientID) {
        Log.d(LOG_TAG, "parse clientID : " + clientID);
        JsonReader reader = null;
        // Uses the platform default charset. Closing the JsonReader in finally also closes this
        // reader and the stream passed in.
        InputStreamReader streamReader = new InputStreamReader(in);

        // create JsonReader
        try {
            reader = new JsonReader(streamReader);

            // check first object with beginObject
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                Log.e(LOG_TAG, "parse - need to begin with object,  invalid file");
                return null;
            }

            // begin with objec
            reader.beginObject();
            // nextName throws on an empty root object {}, which the catch block turns into null.
            String name = reader.nextName();
            if (name != null && name.equals(TAG_NAME_POLICY)) {
                // we could read array now
                if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                    Log.e(LOG_TAG, "parse - begin with array,  invalid file");
                    return null;
                }
                reader.beginArray();
                while (reader.hasNext()) {
                    // The boolean result is not checked. A non-object element is skipped inside
                    // the call, and the loop continues with the next element.
                    parseReadMainObject(reader, clientID);
                }
                if (reader.peek() == JsonToken.END_ARRAY) {
                    reader.endArray();
                } else {
                    Log.e(LOG_TAG, "parse - need to getEND_ARRAY,  invalid file");
                    return null;
                }
            }
            if (reader.peek() == JsonToken.END_OBJECT) {
                reader.endObject();
            } else {
                    Log.e(LOG_TAG, "parse - need to get END_OBJECT,  invalid file");
                return null;
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception to parse : " + e.toString());
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Exception to reader.close : " + e.toString());
                    // A return in finally replaces any value returned from the try block, so a
                    // failing close makes parse return null even after a successful read.
                    return null;
                }
            }
        }

        // Returns the list object itself, so it also holds entries from earlier calls on this
        // instance.
        return transPolicies;
    }

    /**
     * Collects the clientId of every policy-array object in file order, keeping only all-digit ids
     * other than the exact text "0". Unlike parse, it rejects a non-object array element by
     * returning null. On an exception it returns the ids gathered so far rather than null.
     * Duplicates are kept, so two objects with clientId "300" give two entries.
     */
    public List<String>  parseIds(FileInputStream in) {
        Log.d(LOG_TAG, "parseIds");
        JsonReader reader = null;
        InputStreamReader streamReader = new InputStreamReader(in);
        // Created before the try so the catch block can still return partial results.
        List<String> ids = new ArrayList<String>();

        // create JsonReader
        try {
            reader = new JsonReader(streamReader);

            // check first object with beginObject
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                Log.e(LOG_TAG, "parseIds - need to begin with object,  invalid file");
                return null;
            }

            // begin with objec
            reader.beginObject();
            String name = reader.nextName();
            if (name != null && name.equals(TAG_NAME_POLICY)) {

                // we could read array now
                if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                    Log.e(LOG_TAG, "parse - begin with array,  invalid file");
                    return null;
                }
                reader.beginArray();
                while (reader.hasNext()) {
                    // objects loop.
                    if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String subName = reader.nextName();

                            if (TAG_DATA_TYPE.equals(subName)) {
                                // we only need value of cliendID
                                reader.skipValue();
                            } else if (TAG_CLIENTID.equals(subName)) {
                                // A numeric clientId comes back in string form. A JSON null or
                                // nested value makes nextString throw, which ends the scan with
                                // the partial list.
                                String clientId = reader.nextString();
                                // The check is textual, so "007" is added as "007" and "0" is
                                // dropped, while "00" passes both checks and is added.
                                if (clientId.matches("\\d+")) {
                                    Log.d(LOG_TAG, "Client id : " + clientId);
                                    if (!clientId.equals("0")) {
                                        ids.add(clientId);
                                    }
                                }
                            } else {
                                // we don't need any elements now.
                                reader.skipValue();
                            }
                        }
                        if (reader.peek() == JsonToken.END_OBJECT) {
                            reader.endObject();
                        } else {
                            Log.e(LOG_TAG, "parseIds - need to get sub END_OBJECT,  invalid file");
                            return null;
                        }
                    } else {
                        Log.e(LOG_TAG, "parseIds - begin with sub obejct,  invalid file");
                        return null;
                    }
                }
                if (reader.peek() == JsonToken.END_ARRAY) {
                    reader.endArray();
                } else {
                    Log.e(LOG_TAG, "parse - need to getEND_ARRAY,  invalid file");
                    return null;
                }
            }
            if (reader.peek() == JsonToken.END_OBJECT) {
                reader.endObject();
            }else {
                Log.e(LOG_TAG, "parseIds - need to get END_OBJECT,  invalid file");
                return null;
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception to parseIds : " + e.toString());
            // ids collected before the failure are still returned
            return ids;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Unlike parse, a close failure is only logged here, so the value returned by
                    // the try or catch block stands.
                    Log.e(LOG_TAG, "IOException to reader.close : " + e.toString());
                }
            }
        }
        return ids;
    }

    /**
     * Looks up one client-level string setting for clientID by calling getValueFromObject on every
     * policy-array object. Returns null when nothing matches, when element is not a key
     * getValueFromObject reads, or when the file is malformed. An empty string found in the file
     * also ends as null, because it is never stored in ret.
     */
    public String parseGetValue(FileInputStream in, String clientID, String element) {
        Log.d(LOG_TAG, "parseGetValue ClientID : " + clientID + " element : " + element);
        JsonReader reader = null;
        String ret = null;
        InputStreamReader streamReader = new InputStreamReader(in);

        // create JsonReader
        try {
            reader = new JsonReader(streamReader);

            // check first object with beginObject
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                Log.e(LOG_TAG, "parseGetValue - need to begin with object,  invalid file");
                return null;
            }

            // begin with objec
            reader.beginObject();
            String name = reader.nextName();
            if (name != null && name.equals(TAG_NAME_POLICY)) {

                // we could read array now
                if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                    Log.e(LOG_TAG, "parseGetValue - begin with array,  invalid file");
                    return null;
                }
                reader.beginArray();
                while (reader.hasNext()) {
                    // objects loop, the last non-empty value wins.
                    String value = getValueFromObject(reader, clientID, element);
                    if (value != null && !value.isEmpty()) {
                        ret = value;
                    }
                }
                if (reader.peek() == JsonToken.END_ARRAY) {
                    reader.endArray();
                } else {
                    Log.e(LOG_TAG, "parseGetValue - need to getEND_ARRAY,  invalid file");
                    return null;
                }
            }
            if (reader.peek() == JsonToken.END_OBJECT) {
                reader.endObject();
            }else {
                Log.e(LOG_TAG, "parseGetValue - need to get END_OBJECT,  invalid file");
                return null;
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception to parseGetValue : " + e.toString());
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Exception to reader.close : " + e.toString());
                    // As in parse, a failing close returns null from finally and discards a value
                    // already found.
                    return null;
                }
            }
        }

        return ret;
    }

    /**
     * Appends built-in policies to the shared list and returns it. For clientId "300" it adds
     * twelve entries whose collector ids equal the loop counter: 1 to 10, 17 and 19. Any other id
     * gets one "Global" entry. A null clientId throws NullPointerException at the equals call.
     */
    public List<UploaderPolicyParserData> getDefaultPolicies(String clientId) {
        Log.i(LOG_TAG, "getDefaultPolicies clientID : " + clientId);

        // Default configuration items for client 300
        if (clientId.equals("300")) {
            int loop;
            for (loop = 1; loop <= numDataTypes; loop++) {
                // Skip data types 11 to 16 and 18
                if (10 < loop && loop < 17 || loop == 18) {
                    continue;
                }
                // Every loop value that reaches here has a branch below. A value without one would
                // add an entry with none of these fields set.
                transPolicy = new UploaderPolicyParserData();
                // Entries 3, 17 and 19 use rate limit 1 and minimum connection grant 0, entry 1
                // uses rate limit 2, and the rest use 14 with grant 1. Only entry 5 has privacy
                // grant 1.
                if (loop == 1) {
                    // rootHP1 - app behavior
                    transPolicy.setDataTypeName("HSP1_APP_BEHAVIOR_1");
                    transPolicy.setCollectorIdId(loop);
                    transPolicy.setPrivacyGrant(0);
                    transPolicy.setRateLimit(2);
                    transPolicy.setExpiration(EXPIRATION_DROP_WEEK);
                    transPolicy.setMinConnetionGrant(1);
                } else if (loop == 2) {
                    // rootHP1 - app audit
                    transPolicy.setDataTypeName("HSP1_APP_AUDIT_1");
                    transPolicy.setCollectorIdId(loop);
                    transPolicy.setPrivacyGrant(0);
                    transPolicy.setRateLimit(14);
                    transPolicy.setExpiration(EXPIRATION_DROP_WEEK);
                    transPolicy.setMinConnetionGrant(1);
                } else if (loop == 3) {
                    // rootHP2 -  rooting
                    transPolicy.setDataTypeName("HSP2_ROOTING_1");
                    transPolicy.setCollectorIdId(loop);
                    transPolicy.setPrivacyGrant(0);
                    transPolicy.setRateLimit(1);
                    transPolicy.setExpiration(EXPIRATION_DROP_WEEK);
                    transPolicy.setMinConnetionGrant(0);
                } else if (loop == 4) {
                    // rootHP2 -  acc WIFI
                    transPolicy.setDataTypeName("HSP2_ACC_WIFI_1");
                    transPolicy.setCollectorIdId(loop);
                    transPolicy.setPrivacyGrant(0);
                    transPolicy.setRateLimit(14);
                    transPolicy.setExpiration(EXPIRATION_DROP_WEEK);
                    transPolicy.setMinConnetionGrant(1);
                } else if (loop == 5) {
                    // rootHP2 -  acc WIFI configs
                    transPolicy.setDataTypeName("HSP2_ACC_WIFI_2");
                    transPolicy.setCollectorIdId(loop);
                    transPolicy.setPrivacyGrant(1);
                    transPolicy.setRateLimit(14);
                    transPolicy.setExpiration(EXPIRATION_DROP_WEEK);
                    transPolicy.setMinConnetionGrant(1);
                } else if (loop == 6) {
                    // rootHP2 -  acc DNS
                    transPolicy.setDataTypeName("HSP2_ACC_DNS_1");
                    transPolicy.setCollectorIdId(loop);
                    transPolicy.setPrivacyGrant(0);
                    transPolicy.setRateLimit(14);
                    transPolicy.setExpiration(EXPIRATION_DROP_WEEK);
                    transPolicy.setMinConnetionGrant(1);
                } else if (loop == 7) {
                    // rootHP2 -  acc CERT
                    transPolicy.setDataTypeName("HSP2_ACC_CERT_1");
                    transPolicy.setCollectorIdId(loop);
                    transPolicy.setPrivacyGrant(0);
                    transPolicy.setRateLimit(14);
                    transPolicy.setExpiration(EXPIRATION_DROP_WEEK);
                    transPolicy.setMinConnetionGrant(1);
                } else if (loop == 8) {
                    // rootHP3 -  Uninstall
                    transPolicy.setDataTypeName("HSP3_UNINSTALL_1");
                    transPolicy.setCollectorIdId(loop);
                    transPolicy.setPrivacyGrant(0);
                    transPolicy.setRateLimit(14);
                    transPolicy.setExpiration(EXPIRATION_DROP_WEEK);
                    transPolicy.setMinConnetionGrant(1);
                } else if (loop == 9) {
                    // rootHP3 -  Revoke
                    transPolicy.setDataTypeName("HSP3_REVOKE_PERMISSION_1");
                    transPolicy.setCollectorIdId(loop);
                    transPolicy.setPrivacyGrant(0);
                    transPolicy.setRateLimit(14);
                    transPolicy.setExpiration(EXPIRATION_DROP_WEEK);
                    transPolicy.setMinConnetionGrant(1);
                } else if (loop == 10) {
                    // rootHP3 -  telephony heartbeat
                    transPolicy.setDataTypeName("HSP3_TEL_HEARTBEAT_1");
                    transPolicy.setCollectorIdId(loop);
                    transPolicy.setPrivacyGrant(0);
                    transPolicy.setRateLimit(14);
                    transPolicy.setExpiration(EXPIRATION_DROP_WEEK);
                    transPolicy.setMinConnetionGrant(1);
                } else if (loop == 17) {
                    // rootHP2 -  acc CELLULAR configs data collection
                    transPolicy.setDataTypeName("HSP2_ACC_CELLULAR_2_DATA_COLLECTION");
                    transPolicy.setCollectorIdId(loop);
                    transPolicy.setPrivacyGrant(0);
                    transPolicy.setRateLimit(1);
                    transPolicy.setExpiration(EXPIRATION_DROP_WEEK);
                    transPolicy.setMinConnetionGrant(0);
                } else if (loop == 19) {
                    // rootHP2 -  acc WIFI configs data collection
                    transPolicy.setDataTypeName("HSP2_ACC_WIFI_2_DATA_COLLECTION");
                    transPolicy.setCollectorIdId(loop);
                    transPolicy.setPrivacyGrant(0);
                    transPolicy.setRateLimit(1);
                    transPolicy.setExpiration(EXPIRATION_DROP_WEEK);
                    transPolicy.setMinConnetionGrant(0);
                }
                // Placed after the branch chain so each visited loop value contributes exactly one
                // entry.
                transPolicies.add(transPolicy);
            }

        } else {
            // set global policy
            transPolicy = new UploaderPolicyParserData();
            transPolicy.setDataTypeName("Global");
            // Thirty days in seconds: 30 * 24 * 60 * 60 = 2592000. Rate limit, collector id and
            // privacy grant keep the new data object's defaults.
            transPolicy.setExpiration(30 * 24 * 60 * 60);
            transPolicy.setMinConnetionGrant(1);
            // Only the Global entry sets a connection timer; the client 300 entries never call
            // setConnectionTimer.
            transPolicy.setConnectionTimer(360);
            transPolicies.add(transPolicy);
        }
        // Returns the list object itself, so defaults are appended after whatever earlier parse
        // calls already added.
        return transPolicies;
    }

}
