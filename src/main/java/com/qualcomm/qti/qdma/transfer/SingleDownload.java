/*
 * Runs one standalone download and finishes the active job when it completes. downloadReq reads
 * the active job's context, request source and result key from QDMAJobManager, builds a
 * User-Agent, records a start time and queues a Volley request with this object as callback.
 * resultCBMethod then records success or failure statistics and updates the file-session policy.
 * dlReqStatus writes a status file named from the job's version, key and transaction id into the
 * dropbox download path, then clears the active job index. Every step looks the job up through
 * getJobActiveRunningType, so the callback relies on that index still being set when it fires.
 */
package com.qualcomm.qti.qdma.transfer;

import android.content.Context;

import com.qualcomm.qti.innodme.DMEFileService;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ActiveCareService;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.dme.DMENativeInterface;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.filedelivery.RequestAcceptPolicy;
import com.qualcomm.qti.qdma.job.JobUtils;
import com.qualcomm.qti.qdma.job.QDMAJobManager;
import com.qualcomm.qti.qdma.job.QDMAJobService;
import com.qualcomm.qti.qdma.util.DebugConf;
import com.qualcomm.qti.qdma.util.NetworkStat;
import com.qualcomm.qti.qdma.util.StandaloneDLStatus;
import com.qualcomm.qti.qdma.util.Time;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

public class SingleDownload implements QDMATransferRequestCB {

  private static final String LOG_TAG = "SingleDownload";
  private Context mContext;
  /**
   * Number of most recent failure entries kept by StandaloneDLStatus after each failed download.
   */
  private static int mLimitedCnt = 10;
  private static SingleDownload mInstance = null;

  /**
   * Lazily creates the shared instance under the class lock; only the context from the first call
   * is kept.
   */
  public static synchronized SingleDownload getInstance(Context context) {

      if (mInstance == null) {
          mInstance = new SingleDownload(context);
      }

      return mInstance;
  }

  public SingleDownload(Context context) {
      mContext = context;
  }

  private static final String testUAS = "A/14/QUALCOMM/Pineapple#for#arm64/pineapple/unknown/QCX3.2/l15063374868906406087//-//-/68/-/-/5.5/-/-/-/-/-/102/0/QCC14.2-20230818-959503a/UUID:17d4e1eb-ef3c-4abd-8e4a-6e41cf7d23ae/bff8b8f2-8dbc-40d7-9bad-b56b47faa3dd";

    /**
     * Returns false only for a null url; otherwise it returns true once the request is queued, and
     * the outcome arrives later through resultCBMethod.
     */
    public boolean downloadReq(String url) {
        Log.i(LOG_TAG, "downloadReq :" + url);
        if (url == null) {
            Log.e(LOG_TAG, "downloadReq url null");
            return false;
        }
        int connType = NetworkStat.getActiveNetwork(mContext);
        QDMATransferRequestManager req = new QDMATransferRequestManager(mContext);
        QDMATransferUserAgent iUserAgent = new QDMATransferUserAgent();
        HashMap<String, String> headers = new HashMap<>();

        QDMAJobService.setServiceStatus(QDMAJobService.SERVICE_DOWNLIAD_SESSION);
        QDMAJobManager jobManager = QDMAJobManager.getInstance();
        int index =  jobManager.getJobActiveRunningType();
        String strCtx = jobManager.getQDMAJobContext(index);
        String strReqSrc = jobManager.getQDMAJobReqSrc(index);
        String name = jobManager.getQDMAJobRetKey(index);

        String userAgent = iUserAgent.makeUserAgent(strCtx, "singleDL", connType, strReqSrc);
        // On Qualcomm devices a test URL from DebugConf, when set, replaces the caller's url.
        if (DMENativeInterface.IS_QUALCOMM_DEVICE) {
            DebugConf debugConf = DebugConf.getInstance();
            String xcurl = debugConf.getTestXtraDLUrl();
            if (xcurl != null) {
                url = new String(xcurl);
            }
            Log.d(LOG_TAG, "url check: " + url);
        }
        headers.put("User-Agent", userAgent);

        JobUtils jobUtil = JobUtils.getInstance(ApplicationManager.getContext());
        // Must precede queuing: on success resultCBMethod reads this time back and passes it to
        // updateSuccess.
        jobUtil.setDLStartTime();
        QDMATransferStreamVolleyRequest reqObj =
                req.QDMAStartRequest(0, url, name, "0",
                        null, 0, "200", this, headers, null, null);
        QDMATransferVolleyRequestQueue.getInstance(mContext)
                .addToRequestQueue(reqObj);

        return true;
    }

    @Override
    public void resultCBMethod(Object reqTag, int statusCode, int contentSize, String httpResp) {
        Log.i(LOG_TAG, "resultCBMethod reqTag:" + reqTag
                + ", statusCode: " + statusCode
                + ", size: " + contentSize
                + ", httpResp: " + httpResp);

        QDMAJobManager jobManager = QDMAJobManager.getInstance();
        int index =  jobManager.getJobActiveRunningType();
        String jobThrott = jobManager.getQDMAJobThrottCategory(index);
        String key = jobManager.getQDMAJobKey(index);
        String version = jobManager.getQDMAJobVersion(index);
        JobUtils jobUtil = JobUtils.getInstance(ApplicationManager.getContext());
        StandaloneDLStatus dlStatus = StandaloneDLStatus.getInstance(ApplicationManager.getContext());

        int httpStatusToDm;
        // Any status other than exactly 200 is counted as a failure, including other 2xx codes.
        if(statusCode != 200) {
            // Integer division drops the last four digits, e.g. 4040000 gives 404; any code below
            // 10000 gives 0.
            httpStatusToDm = statusCode/10000;
            jobUtil.updateFailureCnt();
            dlStatus.updateFailure(httpStatusToDm, NetworkStat.getActiveNetwork(mContext));
            dlStatus.keepLastFailureEntries(mLimitedCnt);
            dlStatus.showsAllFailureStatus();
        } else {
            httpStatusToDm = statusCode;
            long stime = jobUtil.getDLStartTime();
            dlStatus.updateSuccess(stime);
        }

        jobUtil.updateTimeCachedDL();
        RequestAcceptPolicy.updateQDMAFileSession(ApplicationManager.getContext(), 200L, null, version, key,
                0, 0L, httpStatusToDm);
        // Runs before the main job event is sent, so the status file exists and the active job
        // index is already cleared by then.
        dlReqStatus("200", httpStatusToDm, httpResp);

        RequestAcceptPolicy.downloadDone();
        // main job event: download done
        ApplicationManager.getInstance().sendMainJob((short) 13, null);
    }


    private void dlReqStatus(String clientid, int code, String httpResp) {
        Log.i(LOG_TAG, "dlReqStatus");
        QDMAJobManager jobManager = QDMAJobManager.getInstance();
        int index =  jobManager.getJobActiveRunningType();

        // The status file is written and the job advanced only when an active job index above 0
        // exists.
        if (index > 0) {
            StringBuffer statusFileBuilder = new StringBuffer();
            long transactionID = jobManager.getQDMAJobTransactionID(index);
            String retKey = jobManager.getQDMAJobRetKey(index);
            String version = jobManager.getQDMAJobVersion(index);

            // Name format client-version-retKey-transactionID-code, e.g. "200-1.0-k-42-404".
            statusFileBuilder
                    .append(clientid)
                    .append("-")
                    .append(version)
                    .append("-")
                    .append(retKey)
                    .append("-")
                    .append(transactionID)
                    .append("-")
                    .append(code);
            Log.i(LOG_TAG, "dlReqStatus statusFile:" + statusFileBuilder.toString());

            QDMAJobService.setServiceStatus(QDMAJobService.SERVICE_START_STATUS);
            // The response body becomes the file content; with no body an empty file is created.
            if(httpResp != null) {
                DMEFileService.createFileToSystemDropboxNative(Dropbox.getInstance().getDownloadPath() + "/200" + "/" + statusFileBuilder.toString(), httpResp.getBytes(), httpResp.getBytes().length);
            }else {
                DMEFileService.createFileToSystemDropboxNative(Dropbox.getInstance().getDownloadPath() + "/200" + "/" + statusFileBuilder.toString(), null, 0);
            }
            Log.i(LOG_TAG, "dlReqStatus downloaded Done: " + Time.getDate(System.currentTimeMillis(), "MM/dd/yyyy HH:mm:ss.SSS", Locale.getDefault()));

            // The index is cleared first, and the saved index is then passed on to schedule the
            // next periodic run.
            jobManager.setJobActiveRunningType(0);
            jobManager.runPeriodicIntervalAfterJobDone(mContext, index);
        } else {
            Log.i(LOG_TAG, "xtraJobStatus no active job");
        }

        // Runs even with no active job, then resets the run state for that index and the main job
        // type.
        jobManager.setQDMAJobRunState(index, QDMAJobManager.JOB_STATUS_NONE);
        ActiveCareService.RunningMainJobType = 0;
    }

  /**
   * Writes into the app's private files directory; an existing file of that name is overwritten.
   */
  public static void storeFile(String filename, byte[] bytesData, int nLength) {
      Log.i(LOG_TAG,"storeFile filename: "+filename+", size: "+ nLength);
      String QdmaFilePath = ApplicationManager.getContext().getFilesDir().getAbsolutePath();
      File file = new File(QdmaFilePath, filename);

      // nLength only decides between writing and creating; the whole array is written.
      // IOExceptions are printed and not reported to the caller.
      if(bytesData != null && nLength != 0) {
          Log.i(LOG_TAG, "storeFile with context");
          try (FileOutputStream fos = new FileOutputStream(file)) {
              fos.write(bytesData);
          } catch (IOException e) {
              e.printStackTrace();
          }
      } else { // create file only
          Log.i(LOG_TAG, "storeFile created file only");
          try {
              // createNewFile leaves an existing file untouched.
              file.createNewFile();
          } catch (IOException e) {
              e.printStackTrace();
          }
      }
  }
}
