/*
 * Decides which files waiting in per-client upload directories may be sent, deletes expired ones,
 * and schedules requests for a fresh upload policy. Every policy lookup goes through
 * unpackPolicies, which parses uploadPolicy.cfg from the download directory of client 102 and
 * falls back to the parser's defaults. The upload methods first filter policies by rate limit and
 * active network, then match each file's leading numeric name segment against the policy's
 * collector ID. cleanExpired reads the second name segment as a creation time. A refresh runs
 * updateUploadPolicyRequest, then bExceedPeriodicTime, then makeRequest; the last-run time in
 * SharedPreferences is written only by setLastPeriodicTime.
 */
package com.qualcomm.qti.qdma.uploader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.app.Config;
import com.qualcomm.qti.qdma.app.OperationMode;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.transfer.QDMATransferCleanUp;
import com.qualcomm.qti.qdma.util.NetworkStat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class UploaderPolicy {

    /**
     * Policy file name that activeClientIDs, getQuotaSize, getFileDeliveryType and unpackPolicies
     * look up in client 102's download directory.
     */
    public static final String uploadPolicyFile = "uploadPolicy.cfg";

    /**
     * Client ID whose download directory holds the policy file and receives the .req files written
     * by makeRequest.
     */
    public static final String policyClientId = "102";
    public static final String policyClientVer = "1.0";
    /**
     * Used only as the key prefix when getKeyValue finds no key, so that makeRequest then writes
     * key uploadPolicy.cfg.0.
     */
    public static final String policyClientKey = "uploadPolicy.cfg";
    private static final String LOG_TAG = "UploaderPolicy";

    /**
     * SharedPreferences file, opened from device-protected storage, that holds the last request
     * time and the optional period override.
     */
    private static final String PREFS_UUPLOAD_POLICY = "UploadPolicyPrefs";
    private static final String PREFS_KEY_UUPLOAD_POLICY_LAST_PERIODIC_TIME
            = "UploadPolicyLastPeriodicT";
    /**
     * Config key whose value bExceedPeriodicTime parses as the refresh period in milliseconds.
     */
    private static final String HavenUploadPolicyPeriodicTime
            = "HavenUploadPolicyPeriodicTime";
    /**
     * Period override in milliseconds, read only on userdebug and eng builds; zero or absent means
     * the Config value applies.
     */
    private static final String PREFS_KEY_UUPLOAD_POLICY_PERIODICTIME
            = "UploadPolicyPeriodicTime";

    /**
     * Eagerly created shared instance; the class keeps no mutable fields, so all state lives in
     * files and preferences.
     */
    static private UploaderPolicy mInstance = new UploaderPolicy();
    static public UploaderPolicy getmInstance() { return mInstance; }
    /**
     * Fallback quota of 3200 * 1024 = 3,276,800, used when the policy gives no positive all-digit
     * quotaSize.
     */
    static private final long quotaSizeDefault = 3200*1024; //3200Kb
    static private final String QUOTA_SIZE_STR = "quotaSize";

    /**
     * Returns true at the first file, in any client, whose name split on dots starts with a number
     * equal to the collector ID of a policy that passes the rate and network filters. Returns
     * false when nothing matches, including for an empty clientIDs list.
     */
    public boolean bCheckUploadSessAvail(Context context, int ratelimit, List<String> clientIDs) {
        Log.i(LOG_TAG, "bCheckUploadSessAvail , ratelimit : " + ratelimit);
        for (String cId: clientIDs) {
            File clientIdDir = Dropbox.getInstance().getClientUploadDirectory(cId);
            // A missing directory is only logged, and the loop moves on to the next client.
            if (!clientIdDir.exists()) {
                Log.i(LOG_TAG, "bCheckUploadSessAvail cid :" +cId+" dropbox not exist");
            }
            else {
                Log.i(LOG_TAG, "checking dir : " + clientIdDir.toString());

                File[] files = clientIdDir.listFiles();
                // listFiles returns null when the path is not a readable directory, so the client
                // is skipped.
                if (files == null) {
                    Log.i(LOG_TAG, "checking dir :" +cId+ " - files null ");
                    continue;
                }

                List<UploaderPolicyParserData> uploadpolicies = unpackPolicies(cId);
                if (uploadpolicies != null) {
                    for (UploaderPolicyParserData policy : uploadpolicies) {
                        // A policy applies only when its rate limit is no higher than the caller's
                        // ratelimit; for example, a policy limit of 3 is skipped for ratelimit 2.
                        if (policy.getRateLimit() > ratelimit)
                            continue;
                        // A minimum connection grant of 0 accepts any network; any other value
                        // must equal the active network type reported by NetworkStat.
                        if ((policy.getMinConnetionGrant() != 0) && (policy.getMinConnetionGrant()
                                != NetworkStat.getActiveNetwork(context)))
                            continue;
                        int id = policy.getCollectorId();
                        Log.i(LOG_TAG, "collectorId = " + id);
                        for (File drop_file : files) {
                            Log.i(LOG_TAG, "drop_file = " + drop_file.getName());
                            // File names are read as collectorId.creationTime..., so a name like
                            // 12.500.dat yields params[0] = 12 and matches collector 12.
                            String[] params =  drop_file.getName().split("\\.");
                            // split drops trailing empty strings, so a name made only of dots
                            // gives an empty array.
                            if (params.length == 0) {
                                continue;
                            }
                            Log.i(LOG_TAG, "params[0] = " + params[0]);
                            // Only all-digit leading segments reach Integer.parseInt; names with
                            // letters there never match.
                            if (params[0].matches("\\d+") == true) {
                                if (id == Integer.parseInt(params[0])) {
                                    Log.i(LOG_TAG, "policy = " + policy.toString());
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds one UploaderFile for each matching pair of policy and file across all given clients,
     * using the same filters and name matching as bCheckUploadSessAvail. A file matched by two
     * policies with the same collector ID appears once per policy. Returns an empty list, not
     * null, when nothing matches.
     */
    public List<UploaderFile> getUploadFileList(Context context, int ratelimit, List<String> clientIDs) {

        Log.i(LOG_TAG, "getUploadFileList , ratelimit : " + ratelimit);

        List<UploaderFile> uploadFileList = new ArrayList<UploaderFile>();
        for (String cId: clientIDs) {
            File clientIdDir = Dropbox.getInstance().getClientUploadDirectory(cId);
            if (!clientIdDir.exists()) {
                Log.i(LOG_TAG, "getUploadFileList cid :" +cId+" dropbox not exist");
            }
            else {
                File[] files = clientIdDir.listFiles();
                if (files == null) {
                    Log.i(LOG_TAG, "getUploadFileList dir :" +cId+ " - files null ");
                    continue;
                }
                List<UploaderPolicyParserData> uploadpolicies = unpackPolicies(cId);
                if (uploadpolicies != null) {
                    for (UploaderPolicyParserData policy : uploadpolicies) {
                        if (policy.getRateLimit() > ratelimit)
                            continue;
                        if ((policy.getMinConnetionGrant() != 0) && (policy.getMinConnetionGrant()
                                != NetworkStat.getActiveNetwork(context)))
                            continue;
                        int id = policy.getCollectorId();
                        Log.i(LOG_TAG, "collectorId = " + id);
                        for (File drop_file : files) {
                            boolean match = false;
                            Log.i(LOG_TAG, "drop_file = " + drop_file.getName());
                            String[] params =  drop_file.getName().split("\\.");
                            if (params.length == 0) {
                                continue;
                            }
                            Log.i(LOG_TAG, "params[0] = " + params[0]);
                            if (params[0].matches("\\d+") == true) {
                                if (id == Integer.parseInt(params[0])) {
                                    Log.i(LOG_TAG, "policy = " + policy.toString());
                                    match = true;
                                }
                            }

                            if (match) {
                                UploaderFile uploadFile = new UploaderFile();
                                uploadFile.setClientId(cId);
                                uploadFile.setCollectorId(id);
                                uploadFile.setFileName(drop_file.getName());
                                // Connection timer and type come from the policy; a grant of 0,
                                // which accepts any network, is sent as type 2.
                                uploadFile.setConnTimer(policy.getConntecionTimer());
                                if (policy.getMinConnetionGrant() == 0) {
                                    uploadFile.setConnType(2);
                                } else {
                                    uploadFile.setConnType(policy.getMinConnetionGrant());
                                }
                                // The policy's expiration, which cleanExpired treats as seconds,
                                // becomes the request timer.
                                uploadFile.setRequestTimer(policy.getExpiration());
                                uploadFileList.add(uploadFile);
                            }
                        }
                    }

                    // uploadFileList is shared by all clients, so this logs only while no client
                    // so far has added a file.
                    if (uploadFileList.isEmpty()) {
                        Log.i(LOG_TAG, "getUploadFileList cid :" +cId+" - uploadFileList empty ");
                    }
                } else {
                    Log.i(LOG_TAG, "getUploadFileList cid :" +cId+" - upload policies null ");
                }
            }
        }

        return uploadFileList;
    }

    /**
     * Performs the same selection as the other overload and adds a privacy gate. A policy with
     * privacy grant 0 needs setNonPii, a policy with grant 1 needs setPii, and any other grant
     * value passes without either flag.
     */
    public List<UploaderFile> getUploadFileList(Context context, int ratelimit,
                                                boolean setNonPii, boolean setPii,
                                                List<String> clientIDs) {

        Log.i(LOG_TAG, "getUploadFileList , ratelimit : " + ratelimit +
                " setNonPii : " + setNonPii + " setPii : " + setPii);

        List<UploaderFile> uploadFileList = new ArrayList<UploaderFile>();

        for (String cId: clientIDs) {
            File clientIdDir = Dropbox.getInstance().getClientUploadDirectory(cId);
            if (!clientIdDir.exists()) {
                Log.i(LOG_TAG, "getUploadFileList cid :" +cId+" dropbox not exist");
            }
            else {
                File[] files = clientIdDir.listFiles();
                if (files == null) {
                    Log.i(LOG_TAG, "getUploadFileList dir :" +cId+ " - files null ");
                    continue;
                }
                List<UploaderPolicyParserData> uploadpolicies = unpackPolicies(cId);
                if (uploadpolicies != null) {
                    for (UploaderPolicyParserData policy : uploadpolicies) {
                        // Combines into one condition the rate limit and network checks that the
                        // other overload makes separately.
                        if (policy.getRateLimit() > ratelimit ||
                                ((policy.getMinConnetionGrant() != 0) &&
                                (policy.getMinConnetionGrant() != NetworkStat.getActiveNetwork(context)))) {
                            continue;
                        }

                        Log.i(LOG_TAG, "policy = " + policy.toString());

                        int id = policy.getCollectorId();
                        Log.i(LOG_TAG, "collectorId = " + id);
                        for (File drop_file : files) {

                            String[] params = drop_file.getName().split("\\.");
                            if (params.length == 0) {
                                continue;
                            }
                            Log.i(LOG_TAG, "params[0] = " + params[0]);
                            // Files with a non-numeric or different leading segment are skipped
                            // before privacy is checked.
                            if (params[0].matches("\\d+") != true) {
                                continue;
                            }
                            if (id != Integer.parseInt(params[0])) {
                                continue;
                            }
                            Log.i(LOG_TAG, "drop_file = " + drop_file.getName());
                            // Check privacy policy
                            int minPrivacy = policy.getPrivacyGrant();
                            Log.i(LOG_TAG, "minPrivacy = " + minPrivacy);
                            // Example: with setPii false and setNonPii true, files of a grant-1
                            // policy are dropped while files of a grant-0 policy still pass.
                            if (minPrivacy == 0) {
                                if (!setNonPii) {
                                    Log.i(LOG_TAG, "opt-out for NonPii");
                                    continue;
                                }
                            } else if (minPrivacy == 1) {
                                if (!setPii) {
                                    Log.i(LOG_TAG, "opt-out for Pii");
                                    continue;
                                }
                            }

                            UploaderFile uploadFile = new UploaderFile();
                            uploadFile.setClientId(cId);
                            uploadFile.setCollectorId(id);
                            uploadFile.setFileName(drop_file.getName());
                            uploadFile.setConnTimer(policy.getConntecionTimer());
                            if (policy.getMinConnetionGrant() == 0) {
                                uploadFile.setConnType(2);
                            } else {
                                uploadFile.setConnType(policy.getMinConnetionGrant());
                            }
                            uploadFile.setRequestTimer(policy.getExpiration());
                            uploadFileList.add(uploadFile);
                        }
                    }

                    if (uploadFileList.isEmpty()) {
                        Log.i(LOG_TAG, "getUploadFileList cid :" +cId+" - uploadFileList empty ");
                    }
                } else {
                    Log.i(LOG_TAG, "getUploadFileList cid :" +cId+" - upload policies null ");
                }
            }
        }

        return uploadFileList;
    }

    /**
     * Deletes files whose creation time plus the policy expiration lies in the past. The creation
     * time is the second dot-separated name segment in milliseconds, and only the first policy
     * whose collector ID equals the first segment decides. Files with no matching policy, a
     * non-numeric segment or a non-positive expiration are kept.
     */
    public void cleanExpired(List<String> clientIDs) {
        Log.i(LOG_TAG, "cleanExpired");

        for (String cId: clientIDs) {
            File clientIdDir = Dropbox.getInstance().getClientUploadDirectory(cId);
            if (!clientIdDir.exists()) {
                Log.i(LOG_TAG, "cleanExpired cid :" +cId+" dropbox not exist");
            } else {
                File[] fileList = clientIdDir.listFiles();
                if (fileList == null) {
                    Log.i(LOG_TAG, "cleanExpired dir :" +cId+ " - files null ");
                    continue;
                }

                List<UploaderPolicyParserData> uploadpolicies = unpackPolicies(cId);
                // Unlike the upload methods, this skips the client without a log when the policy
                // list is null.
                if (uploadpolicies == null) {
                    continue;
                }

                // One timestamp is taken per client, so every file of that client is judged
                // against the same moment.
                long currentTime = System.currentTimeMillis();
                for (File entryFile : fileList) {
                    Log.d(LOG_TAG, "entryFile = " + entryFile.getName());

                    String[] params = entryFile.getName().split("\\.");
                    if (params.length == 0) {
                        continue;
                    }

                    for (UploaderPolicyParserData policy : uploadpolicies) {
                        int id = policy.getCollectorId();

                        // These format checks do not depend on the policy, so a malformed name
                        // fails them for every policy and is never deleted.
                        if (!params[0].matches("\\d+"))     continue;

                        if (params.length < 2 || !params[1].matches("\\d+"))     continue;

                        if (id != Integer.parseInt(params[0]))  continue;


                        long createdTime = Long.parseLong(params[1]);
                        long expiration = policy.getExpiration(); //unit : secs

                        // An expiration of 0 or less means the matching policy never expires
                        // files; the break ends the search, so later policies with the same ID are
                        // ignored.
                        if (expiration <= 0)    break;

                        Log.d(LOG_TAG, "id =" + id + " , createdTime :" + createdTime
                                + " ,Expiration :" + (expiration *1000)
                                + " ,currentTime :" + currentTime);

                        // Example: a file created at 1,000,000 ms with an expiration of 60 s
                        // expires at 1,060,000, so at a current time of 1,100,000 it is removed.
                        if (createdTime + (expiration*1000)< currentTime) {
                            Log.d(LOG_TAG, "entryFile = " + entryFile.getName() + " expired, removed");
                            //For uploaded file, remove meta data
                            QDMATransferCleanUp.removeMetafromFileName(entryFile.getName());
                            entryFile.delete();
                        }
                        // Only the first policy with a matching ID is considered, whether or not
                        // the file expired.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the client IDs listed in the policy file. Falls back to a one-element list holding
     * 300 when the directory or file is missing, when parsing yields null or an empty list, or
     * when an IOException occurs. That default comes from Collections.singletonList and cannot be
     * modified.
     */
    public List<String> activeClientIDs() {
        List<String> ret = Collections.singletonList("300");

        File policyIdDir = Dropbox.getInstance().getClientDownloadDirectory(policyClientId);
        if (!policyIdDir.exists()) {
            Log.i(LOG_TAG, "activeClientIDs dir :" +policyClientId+ " - dropbox not exist");
            return ret;
        }

        UploaderPolicyParser parser = new UploaderPolicyParser();

        try {
            File policyFile = Dropbox.getInstance().getClientDownloadFile(policyClientId,uploadPolicyFile);
            if (policyFile.exists()) {
                FileInputStream fileInputStream = new FileInputStream(policyFile);
                List<String> list;
                list = parser.parseIds(fileInputStream);

                if (list != null && !list.isEmpty()) {
                    return list;
                }
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "activeClientIDs-exception from IOException." +e.toString());
        }

        return ret;
    }

    /**
     * Reads quotaSize for the given client from the policy file. Only all-digit values are
     * accepted; a missing file, a null or non-numeric value, a value of 0 or an IOException all
     * lead to the 3,276,800 default.
     */
    public long getQuotaSize(String ClientID) {
        Log.i(LOG_TAG, "getQuotaSize ClientID : " + ClientID);

        long quotaSize = 0;
        UploaderPolicyParser parser = new UploaderPolicyParser();

        try {
            File policyIdDir = Dropbox.getInstance().getClientDownloadDirectory(policyClientId);
            if (policyIdDir.exists()) {
                File policyFile = Dropbox.getInstance().getClientDownloadFile(policyClientId, uploadPolicyFile);
                if (policyFile.exists() ) {
                    FileInputStream fileInputStream = new FileInputStream(policyFile);

                    String ret = null;

                    ret = parser.parseGetValue(fileInputStream, ClientID, QUOTA_SIZE_STR);
                    if (ret != null) {
                        if (ret.matches("\\d+")) {
                            quotaSize = Long.parseLong(ret) ;
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "getQuotaSize-exception from IOException." +e.toString());
        }
        if (quotaSize == 0) {
            Log.i(LOG_TAG, "getQuotaSize - set default size");
            quotaSize = quotaSizeDefault;
        }

        return quotaSize;

    }

    /**
     * Returns the fileDeliveryType string for the client exactly as the parser gives it, with no
     * default. The result is null when the policy directory or file is missing or when reading
     * fails.
     */
    public String getFileDeliveryType(String ClientID) {
        Log.i(LOG_TAG, "getFileDeliveryType ClientID : " + ClientID);

        String ret = null;
        UploaderPolicyParser parser = new UploaderPolicyParser();

        try {
            File policyIdDir = Dropbox.getInstance().getClientDownloadDirectory(policyClientId);
            if (policyIdDir.exists()) {
                File policyFile = Dropbox.getInstance().getClientDownloadFile(policyClientId,uploadPolicyFile);
                if (policyFile.exists()) {
                    FileInputStream fileInputStream = new FileInputStream(policyFile);
                    ret = parser.parseGetValue(fileInputStream, ClientID,"fileDeliveryType");
                }
            }

        } catch (IOException e) {
            Log.e(LOG_TAG, "getQuotaSize-exception from IOException." +e.toString());
        }
        return ret;
    }

    /**
     * Writes a request file asking for a new upload policy into client 102's download directory.
     * It does nothing when that directory is missing or when a file whose name contains .req is
     * already there, so a pending request is not duplicated.
     */
    private void makeRequest(Context context) {
        Log.i(LOG_TAG, "makeRequest");
        File policyIdDir = Dropbox.getInstance().getClientDownloadDirectory(policyClientId);
        if (!policyIdDir.exists()) {
            Log.i(LOG_TAG, "not exists dir : " + policyIdDir.toString());
            return;
        }

        if (existReq(context)) {
            Log.d(LOG_TAG, "request file exist");
            return;
        }

        final String clientId = policyClientId;
        final String version = policyClientVer;
        // Reuses the key parsed from an existing status file name; without one, the key becomes
        // uploadPolicy.cfg.0.
        String keyString = getKeyValue(context,clientId);
        if (keyString == null) keyString = policyClientKey + ".0";

        Log.d(LOG_TAG, "keyString = " + keyString);

        // With the default key, the name is 102-1.0-uploadPolicy.cfg.0.req.
        final String reqFileName = clientId+"-"+version+"-"+keyString+".req";

        Log.d(LOG_TAG, "reqFileName = " + reqFileName);

        File reqFile = Dropbox.getInstance().getClientDownloadFile(clientId,reqFileName);
        try {
            if (reqFile.exists()) return;

            reqFile.createNewFile();
            // The body is UTF-8 key=value lines, one per field, in this fixed order.
            OutputStreamWriter ow = new OutputStreamWriter(new FileOutputStream(reqFile),"UTF-8");
            BufferedWriter bw = new BufferedWriter(ow);
            bw.write("clientID=");
            bw.write(clientId);
            bw.newLine();
            bw.write("version=");
            bw.write(version);
            bw.newLine();
            bw.write("key=");
            bw.write(keyString);
            bw.newLine();
            bw.write("requestType=");
            bw.write(Integer.toString(0));
            bw.newLine();
            bw.write("requestTimer=");
            bw.write(Long.toString(15768000L));
            bw.newLine();
            bw.write("connType=");
            bw.write(Integer.toString(2));
            bw.newLine();
            bw.write("connTimer=");
            bw.write(Integer.toString(360));
            bw.newLine();
            bw.flush();
            bw.close();

        } catch (Exception e) {
            // Any failure, including an IO error while writing, is logged and swallowed, so the
            // caller gets no signal.
            android.util.Log.e(LOG_TAG, e.toString(), e);
        }
    }

    /**
     * Creates a policy request only when OperationMode does not report a restricted state and
     * bExceedPeriodicTime allows it. It does not record the time itself, so until
     * setLastPeriodicTime is called the period check keeps passing.
     */
    public void updateUploadPolicyRequest(Context context) {
        Log.i(LOG_TAG, "updateUploadPolicyRequest ");

        OperationMode opMode = OperationMode.getInstance();

        if (!opMode.isRestrictedState(context)) {
            /* Request only on first boot or after the periodic interval */
            if (bExceedPeriodicTime()) {
                makeRequest(context);
            }
        }
    }

    /**
     * Stores the current time in epoch milliseconds as the last request time. The time zone set on
     * the Calendar does not change getTimeInMillis; it only affects the logged text.
     */
    public void setLastPeriodicTime() {
        final long nCurrMiliSec;
        Calendar calendar ;

        TimeZone t  = TimeZone.getDefault();
        calendar = Calendar.getInstance();
        calendar.setTimeZone(t);

        nCurrMiliSec = calendar.getTimeInMillis();

        SharedPreferences preferences =
                ApplicationManager.getContext().createDeviceProtectedStorageContext()
                        .getSharedPreferences(PREFS_UUPLOAD_POLICY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PREFS_KEY_UUPLOAD_POLICY_LAST_PERIODIC_TIME, nCurrMiliSec);
        // commit writes synchronously, so bExceedPeriodicTime sees the new value on its next call.
        editor.commit();

        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss a",
                Locale.getDefault());

        Log.i(LOG_TAG, "setLastPeriodicTime : "+formatter.format(nCurrMiliSec));
    }

    /**
     * Returns true when no last time is stored, which reads as 0, or when the last time plus the
     * period lies before now.
     */
    private boolean bExceedPeriodicTime() {
        final long nCurrMiliSec;
        Calendar calendar ;

        boolean ret = false;

        TimeZone t  = TimeZone.getDefault();
        calendar = Calendar.getInstance();
        calendar.setTimeZone(t);

        nCurrMiliSec = calendar.getTimeInMillis();

        /* Read last periodic time */
        SharedPreferences preferences =
                ApplicationManager.getContext().createDeviceProtectedStorageContext()
                        .getSharedPreferences(PREFS_UUPLOAD_POLICY, Context.MODE_PRIVATE);
        long lastPeriodicTimeMillSec =
                preferences.getLong(PREFS_KEY_UUPLOAD_POLICY_LAST_PERIODIC_TIME, 0);
        if (lastPeriodicTimeMillSec == 0) {
            Log.i(LOG_TAG, "bExceedPeriodicTime - first boot");
            ret = true;
        }

        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss a",
                Locale.getDefault());

        // The base period comes from Config and is parsed as milliseconds.
        long lUploadPolicyPeriodMilis = Long.parseLong(Config.getInstance()
                .get(HavenUploadPolicyPeriodicTime));
        long lUploadPolicyPeriodMillisFromPREFS = 0;

        // Debug and engineering builds may override the period through preferences; on other
        // builds the override stays 0 and is ignored.
        if (Build.TYPE.equals("userdebug") || Build.TYPE.equals("eng")) {
            lUploadPolicyPeriodMillisFromPREFS = preferences.getLong(
                    PREFS_KEY_UUPLOAD_POLICY_PERIODICTIME, 0);
            Log.i(LOG_TAG, "PREFS_KEY_UUPLOAD_POLICY_PERIODICTIME : "
                    + lUploadPolicyPeriodMillisFromPREFS);
        }

        if (lUploadPolicyPeriodMillisFromPREFS != 0) {
            lUploadPolicyPeriodMilis = lUploadPolicyPeriodMillisFromPREFS;
        }

        Log.i(LOG_TAG, "lEmbargoesPeriodMillis : "+lUploadPolicyPeriodMilis);
        Log.i(LOG_TAG, "LastPeriodicTime : "+formatter.format(lastPeriodicTimeMillSec));
        Log.i(LOG_TAG, "CurrentTime : "+formatter.format(nCurrMiliSec));

        // Example: last 1,000,000, period 600,000 and now 1,700,000 give -100,000, so the interval
        // is exceeded. At now 1,500,000 the sum is positive, and ret stays false unless this is
        // the first boot.
        if (lastPeriodicTimeMillSec
                + lUploadPolicyPeriodMilis
                - nCurrMiliSec < 0) {
            ret = true;
            Log.i(LOG_TAG, "exceed periodic interval");
        }

        return ret;
    }

    /**
     * Scans the client's download directory for a name whose last dash-separated segment is all
     * digits and returns that name's third segment. With several matches, the last one in
     * listFiles order wins; with none, the result is null.
     */
    private String getKeyValue(Context context, String clientid) {

        String [] params;
        String keyValue = null;
        File policyIdDir = Dropbox.getInstance().getClientDownloadDirectory(clientid);

        if (policyIdDir == null)
        {
            Log.i(LOG_TAG, "getKeyValue : null");
            return keyValue;
        }

        File[] files = policyIdDir.listFiles();
        if (files == null) {
            Log.e(LOG_TAG, "getKeyValue - need to check security policies or permission");
            return keyValue;
        }

        for (File statusFile : files) {
            params = statusFile.getName().split("-");
            if(TextUtils.isDigitsOnly(params[params.length - 1]) == true ) {
                keyValue = params[2];
                Log.i(LOG_TAG, "found statusFile : " + statusFile + " / key : " + keyValue);
            }
        }
        return  keyValue;
    }

    private boolean existReq(Context context){
        boolean ret = false;
        final File clientDir = Dropbox.getInstance().getClientDownloadDirectory(policyClientId);

        if (!clientDir.exists()) {
            Log.i(LOG_TAG, "not exist dir : " + clientDir.toString());
            return false;
        }

        File[] files = clientDir.listFiles();
        if (files == null) {
            Log.e(LOG_TAG, "existReq - need to check security policies or permission");
            return false;
        }

        // Look for a pending *.req file
        for (File entryFile : files) {
            // The logged path has qdma replaced by qcc; only the message changes, not the file.
            Log.d(LOG_TAG, "existReq entryFile: " + entryFile.toString().replace("qdma", "qcc"));

            String fileName = entryFile.getName();
            // Any name containing .req counts, not only names that end with it.
            if (fileName.contains(".req") ) {
                Log.d(LOG_TAG, "existReq existed request: " + entryFile.toString().replace("qdma", "qcc"));

                // The loop keeps scanning after a hit, so every entry is logged.
                ret = true;
            }
        }

        Log.d(LOG_TAG, "existReq ret: " + ret);

        return ret;
    }

    /**
     * Parses the policies for one client from the shared policy file. The parser's defaults for
     * that client are used when the directory or file is missing, when parse returns null, or when
     * an IOException is thrown.
     */
    private List<UploaderPolicyParserData> unpackPolicies(String clientID) {
        Log.i(LOG_TAG, "unpackPolicies - clientID : " + clientID);

        List<UploaderPolicyParserData> uploadpolicies = null;
        UploaderPolicyParser parser = new UploaderPolicyParser();

        try {
            File policyIdDir = Dropbox.getInstance().getClientDownloadDirectory(policyClientId);
            if (policyIdDir.exists()) {
                File policyFile = Dropbox.getInstance().getClientDownloadFile(policyClientId,uploadPolicyFile);
                if (policyFile.exists() ) {
                    FileInputStream fileInputStream = new FileInputStream(policyFile);
                    uploadpolicies = parser.parse(fileInputStream, clientID);
                    if (uploadpolicies != null) {
                        Log.i(LOG_TAG, "getting unpack values");
                    } else {
                        Log.i(LOG_TAG, "need to use default values");
                        uploadpolicies = parser.getDefaultPolicies(clientID);
                    }

                } else {
                    //Need to use the default values
                    Log.i(LOG_TAG, "not file exist, need to use default values");
                    uploadpolicies = parser.getDefaultPolicies(clientID);
                }

            } else {
                Log.i(LOG_TAG, "not dir exist, need to use default values");
                uploadpolicies = parser.getDefaultPolicies(clientID);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "unpackPolicies-exception from IOException." +e.toString());
            uploadpolicies = parser.getDefaultPolicies(clientID);
        }

        return uploadpolicies;
    }
}
