/*
 * Holds job requests that wait for a suitable network and starts the highest-priority one once the
 * default network is validated. setConnectWait records a job type and its required connection type
 * in a shared map and keeps the context. start registers a default-network callback; stop,
 * forceStop or a successful launch unregisters it. When the callback sees a validated Wi-Fi or
 * cellular network with no captive portal, it picks the lowest waiting job type from 1 to 5 and
 * tries to launch it. On success it marks every other waiting job denied and clears the map.
 */
package com.qualcomm.qti.qdma.job;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.util.NetworkStat;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class QDMAJobConnWait {


    private static final String LOG_TAG = "JobConnWait";
    /**
     * Context from the most recent setConnectWait, used by the callback, runPendingJob and
     * unregister, so setConnectWait must run before start.
     */
    private static Context mContext;

    /**
     * True between a registration and the next unregister, which makes repeated register and
     * unregister calls do nothing.
     */
    private static boolean isRegistered;
    private static ConnectivityManager.NetworkCallback connChangeCallback = null;
    /**
     * Maps job type to its required connection type; a second setConnectWait for the same job type
     * replaces the earlier connection type.
     */
    private static final HashMap<Integer, Integer> jobConnWaitMap = new HashMap<>();

    public static void setConnectWait(Context context, int jobType, int connType){
        StringBuffer logMsg = new StringBuffer();
        logMsg.append("setConnectWait jobType: ");
        logMsg.append(jobType);
        logMsg.append(", connType:");
        logMsg.append(connType);
        Log.i(LOG_TAG, logMsg.toString());
        mContext = context;
        // Locked because the network callback reads and clears this map from its own delivery
        // thread.
        synchronized (jobConnWaitMap) {
            jobConnWaitMap.put(jobType, connType);
        }
    }

    /**
     * Only registers the callback; waiting entries must already be in the map, and a call while
     * registered does nothing.
     */
    public static void start(){
        register();
    }

    public static void stop(){
        Context context = ApplicationManager.getContext();
        // Unregisters only when checkSetJobSchedule is false for every job type 1 to 5, so the
        // callback stays active while any of them still has a schedule.
        if(!(QDMAJobScheduler.checkSetJobSchedule(context, 1) ||
                QDMAJobScheduler.checkSetJobSchedule(context, 2) ||
                QDMAJobScheduler.checkSetJobSchedule(context, 3) ||
                QDMAJobScheduler.checkSetJobSchedule(context, 4) ||
                QDMAJobScheduler.checkSetJobSchedule(context, 5)))
        {
            Log.i(LOG_TAG, "unregistered connEvent receiver");
            unregister();
        }
    }

    /**
     * Unregisters whatever schedules remain; runPendingJob calls it before launching so later
     * capability changes do not re-enter the launch path.
     */
    public static void forceStop(){
        Log.i(LOG_TAG, "unregistered connEvent receiver ==");
        unregister();
    }

    /**
     * Reports the isRegistered flag kept by this class, not a value queried from the system.
     */
    public static boolean bRegJobConnWait(){
        Log.i(LOG_TAG, "runJobConnWait: " + isRegistered);
        return isRegistered;
    }

    private static void connectivityReceiver(){

        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);

        // Only changes to the system's default network reach this callback; onAvailable does
        // nothing, so launches come only from capability changes.
        connChangeCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.i(LOG_TAG, "onAvailable()");
                // NO-OP as there is no valid network until it becomes VALIDATED
            }
            @Override
            public void onCapabilitiesChanged(Network network,
                                              NetworkCapabilities ncs) {
                Log.i(LOG_TAG, "onCapabilitiesChanged()");
                int[] capabilities = ncs.getCapabilities();
                Log.i(LOG_TAG, "capabilities: " + Arrays.toString(capabilities));

                boolean captivePortal = ncs.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
                Log.i(LOG_TAG, "captivePortal: " + captivePortal);

                // Any other capability change is ignored and the entries keep waiting.
                if ((( ncs.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        ncs.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) &&
                        ncs.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                        !captivePortal))
                {
                    synchronized (jobConnWaitMap) {
                    int pendingJob = getPendingJobType();

                    // Example: with {3: 1, 5: 0}, job 3 is chosen with connection type 1. If
                    // runPendingJob returns true, job 5 is denied and the map emptied; otherwise
                    // both entries remain for the next change.
                    if(!jobConnWaitMap.isEmpty() && (pendingJob != 0)) {
                        // getPendingJobType returned a key present in the map, so this lookup has
                        // a value to unbox.
                        int connType = jobConnWaitMap.get(pendingJob);

                        if(runPendingJob(pendingJob, connType)){
                            // Denial must come before clear, since deniedOtherJob walks the map's
                            // remaining entries.
                            deniedOtherJob(mContext, pendingJob);
                            jobConnWaitMap.clear();
                        }

                    } else {
                        Log.w(LOG_TAG, "conn receiver - jobConnWaitMap empty");
                    }
                    }
                }
            }
        };

        cm.registerDefaultNetworkCallback(connChangeCallback);

    }

    /**
     * Fixed priority: returns the smallest present key from 1 to 5, e.g. {2, 4} yields 2. Returns
     * 0 when the map is empty or holds none of those keys; the final log line is reached only
     * then. Runs under the caller's map lock.
     */
    private static int getPendingJobType(){
        int fKey = 0;
        if(!jobConnWaitMap.isEmpty()){
             if(jobConnWaitMap.containsKey(1)){
                return 1;
            }
            else if(jobConnWaitMap.containsKey(2)){
                return 2;
            }
            else if(jobConnWaitMap.containsKey(3)){
                return 3;
            }
            else if(jobConnWaitMap.containsKey(4)){
                return 4;
            }
            else if(jobConnWaitMap.containsKey(5)){
                return 5;
            }
        } else {
            Log.w(LOG_TAG, "jobConnWaitMap empty");
        }
        Log.i(LOG_TAG, "getPendingJobType: " + fKey);
        return fKey;
    }

    /**
     * For each waiting entry other than the launched one, reads that job's version, return key and
     * transaction ID, records ERR_DENIED as its final status under XTRA_CLIENT_ID, then cancels
     * its scheduler. The caller holds the map lock, and the map must not change during the loop.
     */
    private static void deniedOtherJob(Context context, int pendingJob){
        QDMAJobManager jobManager = QDMAJobManager.getInstance();

        for(Map.Entry<Integer, Integer> elem : jobConnWaitMap.entrySet()){
            int key = elem.getKey();
            if(key != pendingJob){
                String version = jobManager.getQDMAJobVersion(key);
                String retKey = jobManager.getQDMAJobRetKey(key);
                long translationId = jobManager.getQDMAJobTransactionID(key);

                StringBuffer logMsg = new StringBuffer();
                logMsg.append("deniedOtherJob pendingJob: ");
                logMsg.append(pendingJob);
                logMsg.append(", deniedJob:");
                logMsg.append(key);
                Log.d(LOG_TAG, logMsg.toString());

                jobManager.setQDMAJobFinalStatus(context, QDMAJobEventHandler.XTRA_CLIENT_ID, false,
                        version, retKey, translationId,
                        QDMAJobEventHandler.QDMA_JOB_STATUS_CODE_ERR_DENIED);
                QDMAJobScheduler.cancelScheduler(context, key);
            }
        }
    }

    /**
     * Returns true only when a session is launched. Connection types below 2 need
     * NetworkStat.getActiveNetwork to equal connType exactly; any other value accepts any
     * available network. On launch it unregisters the callback and cancels the job's scheduler. It
     * then starts a delivery session for job type 5, or an on-demand session for any other type.
     */
    private static boolean runPendingJob(int jobType, int connType){
        boolean ret = false;
        StringBuffer logMsg = new StringBuffer();
        logMsg.append("runPendingJob jobType: ");
        logMsg.append(jobType);
        logMsg.append(", connType:");
        logMsg.append(connType);
        Log.i(LOG_TAG, logMsg.toString());

        QDMAJobManager jobManager = QDMAJobManager.getInstance();
        boolean expectedConnType = (connType < 2);
        if (expectedConnType) {
            int activeNetwork = NetworkStat.getActiveNetwork(mContext);
            if (activeNetwork == connType) {
                Log.i(LOG_TAG, "connected connected : " + connType);
                forceStop();
                QDMAJobScheduler.cancelScheduler(mContext, jobType);
                if (jobType == 5) {
                    jobManager.runQdmaJobDeliverySessionStart(mContext, jobType);
                } else {
                    jobManager.runQdmaJobOnDemandSessionStart(mContext, jobType);
                }
                ret = true;
            }  else {
                Log.i(LOG_TAG, "expectedConnType is not available ");
            }
        } else {
            if (NetworkStat.isNetworkAvail(mContext)) {
                forceStop();
                QDMAJobScheduler.cancelScheduler(mContext, jobType);
                if (jobType == 5) {
                    jobManager.runQdmaJobDeliverySessionStart(mContext, jobType);
                } else {
                    jobManager.runQdmaJobOnDemandSessionStart(mContext, jobType);
                }
                ret = true;
            } else {
                Log.i(LOG_TAG, "any networks are not available ");
            }
        }
        Log.i(LOG_TAG, "runPendingJob ret : " + ret);
        return ret;
    }


    /**
     * The flag stops a repeat call from adding a second callback; it is set only after
     * connectivityReceiver returns.
     */
    private static void register(){
        if(isRegistered){
            return;
        }
        connectivityReceiver();
        isRegistered = true;
    }

    /**
     * Looks up ConnectivityManager again and nulls the callback so a later register builds a new
     * one. The flag is cleared even when no callback was stored.
     */
    private static void unregister(){
        if(!isRegistered){
            return;
        }

        if(connChangeCallback != null){
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if(cm != null){
                cm.unregisterNetworkCallback(connChangeCallback);
            }
            connChangeCallback = null;
        }
        isRegistered = false;
    }
}
