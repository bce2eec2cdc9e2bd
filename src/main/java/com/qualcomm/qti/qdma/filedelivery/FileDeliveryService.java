/*
 * Turns pending file requests into meta files that describe downloads and uploads, and registers
 * each one with RequestAcceptPolicy. On the download side, `.req` files in client subdirectories,
 * job-manager entries and binder calls all reach the `download` overloads. Each overload validates
 * the request, drops duplicates, picks a free numeric meta file name and writes `key=value` lines
 * ending in `@`. On the upload side, numeric client directories or an explicit file list reach the
 * `upload` overloads. These read a binary header from each payload file, check it against the
 * client id and the file size, repack it and write it Base64-encoded into a meta file. The static
 * duplicate sets, the session request counter, the heap threshold and the app id captured at bind
 * are shared by every entry point; the `record...` methods must rebuild the sets from disk before
 * new requests are added.
 */
package com.qualcomm.qti.qdma.filedelivery;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Base64;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.authmgr.providers.OptedStatusHandle;
import com.qualcomm.qti.qdma.collector.Collector;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.job.QDMAJobManager;
import com.qualcomm.qti.qdma.uploader.UploaderFile;
import com.qualcomm.qti.qdma.uploader.UploaderPolicy;
import com.qualcomm.qti.qdma.util.CommonFileOp;
import com.qualcomm.qti.qdma.util.QDMAFileElementsStore;
import com.qualcomm.qti.qdma.util.Time;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bound Android service whose binder forwards to the static delivery methods; most of the logic is
 * static so it can also be driven without binding, using any Context.
 */
public class FileDeliveryService extends Service {
	private static final String LOG_TAG = "FileDeliveryService";

	/* result codes of prepareFileDelivery() and download() */
	public static final int PREPARE_FILEDELIVERY_DONE = 0;
	/**
	 * Nonzero result codes returned by the int-returning `download` overloads, by
	 * `prepareFileDelivery(context, jobType)` and by `checkRAPReq`; `PREPARE_FILEDELIVERY_DONE`
	 * (0) means a meta file was written and `RequestAcceptPolicy.start` accepted it.
	 * `FAIL_ACCEPT_POLICY` covers both a denied `request` and a failed `start`.
	 */
	public static final int PREPARE_FILEDELIVERY_FAIL_EXCEED_LIMIT_NUM = 464;
	public static final int PREPARE_FILEDELIVERY_FAIL_ACCEPT_POLICY = 465;
	public static final int PREPARE_FILEDELIVERY_FAIL_GENERATE_META = 466;
	public static final int PREPARE_FILEDELIVERY_DUPLICATED_META = 467;

	/**
	 * Key in the device-protected "pci" preferences for the per-session request limit; every
	 * reader falls back to 100 when it is absent.
	 */
	public static final String MAX_NUMBER_OF_FILE_REQUEST_IN_ONE_SESSION = "max_number_of_file_request_in_one_session";

	public static final String INTENT_QDMA_FILE_DOWNLOAD_RESULT_SUCCESSFUL = "com.qualcomm.qti.qdma.intent.action.QDMA_FILE_DOWNLOAD_RESULT_SUCCESSFUL";
	public static final String INTENT_QDMA_FILE_DOWNLOAD_RESULT_FAIL = "com.qualcomm.qti.qdma.intent.action.QDMA_FILE_DOWNLOAD_RESULT_FAIL";
	public static final String INTENT_QDMA_FILE_DOWNLOAD_RESULT_TIMEOUT = "com.qualcomm.qti.qdma.intent.action.QDMA_FILE_DOWNLOAD_RESULT_TIMEOUT";
	public static final String INTENT_QDMA_FILE_UPLOAD_RESULT_SUCCESSFUL = "com.qualcomm.qti.qdma.intent.action.QDMA_FILE_UPLOAD_RESULT_SUCCESSFUL";
	public static final String INTENT_QDMA_FILE_UPLOAD_RESULT_FAIL = "com.qualcomm.qti.qdma.intent.action.QDMA_FILE_UPLOAD_RESULT_FAIL";
	public static final String INTENT_QDMA_FILE_UPLOAD_RESULT_TIMEOUT = "com.qualcomm.qti.qdma.intent.action.QDMA_FILE_UPLOAD_RESULT_TIMEOUT";

	/**
	 * Only files ending in this suffix inside download client subdirectories are parsed by
	 * `prepareFileDownloadDelivery`; other files there are logged and skipped.
	 */
	public static final String FDS_FILE_EXT_NAME_REQUEST = ".req";
	public static final String FDS_FILE_EXT_NAME_CANCEL = ".cancel";
	/**
	 * File names containing either prefix are kept by `deleteXTRAReqFile` and removed by
	 * `deleteIntegrityReqFile`; matching is by `contains`, not by prefix position.
	 */
	public static final String FDS_XTRA_PREFIX_INTEGRITY1_FILE = "xtra3int";
	public static final String FDS_XTRA_PREFIX_INTEGRITY2_FILE = "xtra3Mint";

	/**
	 * Client id and directory name with special handling. The download scan skips its directory,
	 * the 10- and 14-argument downloads exempt it from the timer comparison and the policy
	 * request, and `prepareFileDelivery(context, jobType)` uses it when the job's client id cannot
	 * be parsed.
	 */
	public static final String XTRA_ID = "200";
	public static final String XTRA_VERSION_4_0 = "2.1";

	// Throttling Category
	public static final String QDMA_META_ELMENT_CATEGORY = "throttleCategory";
	public static final String QDMA_META_ELMENT_LIMIT = "throttleLimit";
	public static final String QDMA_META_ELMENT_INTERVAL = "throttleInterval";

	/**
	 * Header versions compared with `>=` in both upload parsers: version 8 and up adds an 8-byte
	 * license serial, and version 9 and up adds a 1-byte encrypted flag and a 4-byte footer
	 * offset.
	 */
	private static final int QCCTR2_0_HEADER_VER = 7;
	private static final int QCCTR2_1_HEADER_VER = 8;
	private static final int QCCTR13_0_HEADER_VER = 9;
	/**
	 * Size of the fixed header fields read before any version-dependent ones:
	 * 4+4+4+1+4+8+4+1+1+8+2+8+4 = 53 bytes, so a shorter file cannot even supply them and is
	 * deleted.
	 */
	private static final int META_BIN_LEN = 53;

	/**
	 * Defaults used by `prepareFileUploadDelivery`: 3600*24*30 = 2,592,000 and 60*6 = 360. The
	 * request timer is larger, so the `requestTimer < connTimer` rejection in `upload` never trips
	 * for these defaults.
	 */
	private static final long UPLOAD_DEFAULT_REQUEST_TIMER = 3600 * 24 * 30;
	private static final long UPLOAD_DEFAULT_CONNECTION_TIMER = 60 * 6;

	/**
	 * Static, so the one callback list is shared by every service instance, while the
	 * single-registration flag below is per instance.
	 */
	private static final RemoteCallbackList<IFileDeliveryCallback> callbacks = new RemoteCallbackList<IFileDeliveryCallback>();
	private static boolean mIsBound = false;
    /**
     * Running count of requests in the current session, compared with the preference limit. The
     * prepare methods and the binder upload reset it; `prepareFileDownloadDelivery` and the
     * directory-wide `upload` increment it.
     */
    private static int mRequestNumber = 0;
	/**
	 * Heap figures set by `prepareFileUploadDelivery` and read only by `bExceedAvailHeap`; until
	 * that method runs they stay 0.
	 */
	private static long mMaxHeapSize = 0;
	private static long mThresholdSize = 0;
	private static long mUploadSizeSum = 0;

	/**
	 * App id taken from the bind intent, passed to `RequestAcceptPolicy.start` through `getAppId`,
	 * which clears it after reading.
	 */
	private static String m_strAppId = null;
	// <clientId, [version, key, requestType]>
	private static Set<Map<Integer, List<String>>> mDownloadRequests = new HashSet<Map<Integer, List<String>>>();
	/**
	 * Same scheme as the download set but each entry is {clientId=[fileName]}; both sets are
	 * changed only from static synchronized methods, so every shown access holds the class lock.
	 */
	private static Set<Map<Integer, List<String>>> mUploadRequests = new HashSet<Map<Integer, List<String>>>();

	/**
	 * Per-instance flag that lets the binder register at most one callback at a time until it is
	 * unregistered.
	 */
	private boolean bRegisteredCallback = false;

	/**
	 * Records one download request as an unmodifiable single-entry map {clientID=[version, key,
	 * reqtype]}. The HashSet compares maps by content, so it returns false when an equal entry
	 * exists, e.g. adding {200=[2.1, k, 1]} twice yields true then false.
	 */
	private static boolean addDownloadRequest(int clientID, String version, String key, String reqtype) {
		Map<Integer, List<String>> element = new HashMap<Integer, List<String>>();
		List<String> lst = new ArrayList<String>();
		lst.add(version);
		lst.add(key);
		lst.add(reqtype);
		element.put(clientID, lst);
		return mDownloadRequests.add(Collections.unmodifiableMap(element));
	}

	/**
	 * Rebuilds the in-memory download set from the meta files on disk, so that a request already
	 * written as meta is reported as a duplicate instead of being written again. Duplicate meta
	 * files found during the scan are deleted.
	 */
	private static synchronized void recordExistingDownloadRequest(Context context) {
		try {
			// Cleared first so entries from a previous session, whose meta files may have been
			// consumed since, do not block new requests.
			if (!mDownloadRequests.isEmpty()) {
				mDownloadRequests.clear();
			}
			File meta_dropbox = Dropbox.getInstance().getDownloadMetaDirectory();
			// A missing directory is created and the set stays empty; `listFiles` runs only when
			// the directory already existed.
			if (!meta_dropbox.exists()) {
				meta_dropbox.mkdirs();
			} else {
				File[] meta_dropboxEntries = meta_dropbox.listFiles();
				// `listFiles` returns null on an I/O or permission error; the method gives up with
				// an empty set rather than scanning nothing.
				if (meta_dropboxEntries == null) {
					Log.e(LOG_TAG, "recordExistingDownloadRequest - need to check security policies or permission");
					return;
				}
				for (File mf : meta_dropboxEntries) {
					if (mf.isFile()) {
						try (BufferedReader br = new BufferedReader(new InputStreamReader((new FileInputStream(mf))))) {
						String clientID_line = br.readLine();
						String meta_name;
						// The first three lines must hold clientID, version and key in that order,
						// as the download meta writers produce them; a file failing any check is
						// deleted and skipped. An empty file makes `readLine` return null, and
						// that exception reaches the outer catch and ends the whole scan.
						if (!clientID_line.contains("clientID")) {
							Log.e(LOG_TAG, "meta: " + mf.getName() + " corrupted, deleting");
							mf.delete();
							br.close();
							continue;
						}
						// Value taken by fixed-length offset after "clientID="; a non-numeric
						// value throws out to the outer catch, stopping the scan of the remaining
						// files.
						int meta_clientID = Integer.parseInt(clientID_line.substring("clientID=".length()));
						String version_line = br.readLine();
						if (!version_line.contains("version")) {
							Log.e(LOG_TAG, "meta: " + mf.getName() + " corrupted, deleting");
                            mf.delete();
                            br.close();
                            continue;
                        }
						String meta_version = version_line.substring("version=".length());
						String key_line = br.readLine();
						if (!key_line.contains("key")) {
							Log.e(LOG_TAG, "meta: " + mf.getName() + " corrupted, deleting");
                            mf.delete();
                            br.close();
                            continue;
                        }
						String meta_key = key_line.substring("key=".length());
						// Request type defaults to "1" and is taken from the first later line
						// containing "requestType=". Download meta lists timestamp and
						// requestSender first, so the loop skips those lines.
						String meta_reqType = "1";
						while ((meta_name = br.readLine()) != null) {
							int mdname_ind = meta_name.indexOf("requestType=");
							if (mdname_ind > -1) {
								meta_reqType = meta_name.substring(("requestType=").length() + mdname_ind);
								break;
							}
						}
						br.close();
						/*
						 * Add record of downloading request recorded in meta
						 * file. Delete the meta file if clientID, version,
						 * key and request type already exist.
						 */
						if (!addDownloadRequest(meta_clientID, meta_version, meta_key, meta_reqType)) {
							mf.delete();
						}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception ends the rebuild early, leaving the set with only the files processed
			// so far.
			android.util.Log.e(LOG_TAG, e.toString(), e);
		}
	}

	/**
	 * Upload counterpart of `addDownloadRequest`: an entry {clientID=[fileName]} is a duplicate
	 * when the same client already has a request for that file name.
	 */
	private static boolean addUploadRequest(int clientID, String name) {
		Map<Integer, List<String>> element = new HashMap<Integer, List<String>>();
		List<String> lst = new ArrayList<String>();
		lst.add(name);
		element.put(clientID, lst);
		return mUploadRequests.add(Collections.unmodifiableMap(element));
	}

	private static synchronized void recordExistingUploadRequest(Context context) {
		try {
			if (!mUploadRequests.isEmpty()) {
				mUploadRequests.clear();
			}
			File meta_dropbox = Dropbox.getInstance().getUploadMetaDirectory();
			if (!meta_dropbox.exists()) {
				meta_dropbox.mkdirs();
			} else {
				File[] meta_dropboxEntries = meta_dropbox.listFiles();
				if (meta_dropboxEntries == null) {
					Log.e(LOG_TAG, "recordExistingUploadRequest - need to check security policies or permission");
					return;
				}
				for (File mf : meta_dropboxEntries) {
					if (mf.isFile()) {
						try (BufferedReader br = new BufferedReader(new InputStreamReader((new FileInputStream(mf))))) {
						// The prefix is cut by length without checking that it really is
						// "clientID="; the digit check below is what rejects malformed first
						// lines.
						String clientID_line = br.readLine().substring("clientID=".length());
						String meta_name;

						if (!clientID_line.matches("\\d+")) {
							Log.e(LOG_TAG, "recordExistingUploadRequest - invalid meta: " + mf.getName());
							mf.delete();
							br.close();
							continue;
						}

						int meta_clientID = Integer.parseInt(clientID_line);
						// Skips the Base64 meta line, whose content is not needed for duplicate
						// detection.
						br.readLine();
						meta_name = br.readLine().substring("name=".length());
						br.close();
						/*
						 * Add record of uploading request recorded in meta
						 * file. Delete the meta file if clientID and name
						 * already exist.
						 */
						if (!addUploadRequest(meta_clientID, meta_name)) {
							mf.delete();
						}
						}
					}
				}
			}
		} catch (Exception e) {
			android.util.Log.e(LOG_TAG, e.toString(), e);
		}
	}

	/**
	 * Converts every `.req` file under the download dropbox into download meta via the 10-argument
	 * `download`. Requests beyond the preference limit are left on disk for a later call.
	 */
	public static void prepareFileDownloadDelivery(Context context) {
		// Read download request limit number from shared preference.
		SharedPreferences prefs = context.createDeviceProtectedStorageContext()
				.getSharedPreferences("pci", Context.MODE_PRIVATE);
		int request_num_limit = prefs.getInt(MAX_NUMBER_OF_FILE_REQUEST_IN_ONE_SESSION, 100);
		Log.d(LOG_TAG, "prepare file delivery() - max number of file request 1session:" + request_num_limit);
        // The counter restarts per call, so the limit applies to this scan only.
        mRequestNumber = 0;

		// Must run before `download` is called so that requests already turned into meta are
		// rejected as `PREPARE_FILEDELIVERY_DUPLICATED_META`.
		recordExistingDownloadRequest(context);
		File download_dropbox = Dropbox.getInstance().getDownloadDirectory();
		/*
		 * Parse each request file in the client sub directories and
		 * turn it into a download request
		 */
		if (download_dropbox.exists()) {
			File[] download_dropboxEntries = download_dropbox.listFiles();

			if (download_dropboxEntries == null) {
				Log.e(LOG_TAG, "prepareFileDelivery for download dropbox - need to check security policies or permission" );
				return;
			}
			for (File sub_dir : download_dropboxEntries) {
				Log.d(LOG_TAG, "download dropbox sub dir:" + sub_dir.getName());
				// Only real client subdirectories are processed; the meta directory and the
				// XTRA_ID directory are excluded.
				if (!(sub_dir.isDirectory() && (sub_dir.getName().compareTo(".") != 0)
						&& (sub_dir.getName().compareTo("..") != 0) && (sub_dir.getName().compareTo("meta") != 0)
						&& sub_dir.getName().compareTo(XTRA_ID) != 0)) {
					continue;
				}
				File[] sub_dirEntries = sub_dir.listFiles();

				// An unreadable subdirectory aborts the whole scan, not just that client.
				if (sub_dirEntries == null) {
					Log.e(LOG_TAG, "prepareFileDelivery for download subdir - need to check security policies or permission" );
					return;
				}
				for (File req_file : sub_dirEntries) {
					Log.d(LOG_TAG, "download dropbox request file name:" + req_file.getName());
					if (!req_file.getName().endsWith(FDS_FILE_EXT_NAME_REQUEST)) {
						continue;
					}

					// The increment happens before parsing. With a limit of 100, the 101st `.req`
					// file breaks this inner loop before its delete, so it stays. The next
					// subdirectory's first file increments again and breaks at once too.
					if (++mRequestNumber > request_num_limit) {
						Log.w(LOG_TAG, "too much download request");
						break;
					}
					try {
						try (BufferedReader br = new BufferedReader(new FileReader(req_file))) {
						// A `.req` file has fixed line order: clientID, version, key, requestType,
						// requestTimer, connType, connTimer, optional context. Each value is the
						// text after the first '='. A missing line gives null and the resulting
						// exception is caught below for this file only.
						String str_client_id = br.readLine();
						int client_id = Integer.parseInt(str_client_id.substring(str_client_id.indexOf("=") + 1));
						String tmpStr = br.readLine();
						String version = tmpStr.substring(tmpStr.indexOf("=") + 1);
						String tmpStr1 = br.readLine();
						String key = tmpStr1.substring(tmpStr1.indexOf("=") + 1);
						String str_request_type = br.readLine();
						int request_type = Integer
								.parseInt(str_request_type.substring(str_request_type.indexOf("=") + 1));
						String str_request_timer = br.readLine();
						int request_timer = Integer
								.parseInt(str_request_timer.substring(str_request_timer.indexOf("=") + 1));
						String str_conn_type = br.readLine();
						int conn_type = Integer.parseInt(str_conn_type.substring(str_conn_type.indexOf("=") + 1));
						String str_conn_timer = br.readLine();
						int conn_timer = Integer
								.parseInt(str_conn_timer.substring(str_conn_timer.indexOf("=") + 1));
						// The context line is optional; when absent, `download` writes the literal
						// "null".
						String str_contextStr = br.readLine();
						String contextStr = null;
						if (str_contextStr != null) {
							contextStr = str_contextStr.substring(str_contextStr.indexOf("=") + 1);
						}

						br.close();
						// requestSender 0 marks requests from this scan, while the binder path
						// uses 1; the returned code is ignored here.
						download(context, client_id, version, key, 0, request_type, conn_type, request_timer,
								conn_timer, contextStr);

						}
					} catch (Exception ex) {
						android.util.Log.e(LOG_TAG, ex.toString(), ex);
					}

                    // The delete follows the catch, so a request file is removed whether it parsed
                    // and was accepted, was a duplicate, or failed.
                    if (sub_dir.getName().compareTo(XTRA_ID) != 0) {
						req_file.delete();
					}
				}
			}
		}
	}

	/**
	 * Queues uploads for every numeric client directory, except clients that are
	 * file-delivery-session only, a running 1500 campaign and opted-out clients. It also counts
	 * existing meta toward the session limit.
	 */
	public static void prepareFileUploadDelivery(Context context) {

		UploaderPolicy updatePolicy = UploaderPolicy.getmInstance();
		List<String> upOnlyids = updatePolicy.activeClientIDs();

		recordExistingUploadRequest(context);
		File upload_dropbox = Dropbox.getInstance().getUploadDirectory();

		final Runtime info = Runtime.getRuntime();
		// Heap accounting restarts for this session. The threshold is 80% of the maximum heap,
		// e.g. a 512 MB heap gives about 409.6 MB. `upload` adds each file's length to the sum and
		// only logs when it passes the threshold.
		mUploadSizeSum = 0;
		mMaxHeapSize = info.maxMemory();
		mThresholdSize = mMaxHeapSize * 80 / 100;
		mRequestNumber = 0;

		ApplicationManager appMgr = (ApplicationManager) context.getApplicationContext();
		int qccTrdVer = appMgr.getQccTrdVersion();

		if (upload_dropbox.exists()) {
			File[] upload_dropboxEntries = upload_dropbox.listFiles();

			if (upload_dropboxEntries == null) {
				Log.e(LOG_TAG, "prepareFileDelivery for upload dropbox - need to check security policies or permission" );
				return;
			}

			OptedStatusHandle optedHandler = OptedStatusHandle.getInstance();
			for (File sub_dir : upload_dropboxEntries) {
				Log.d(LOG_TAG, "upload dropbox sub dir:" + sub_dir.getName());
				// Only directories named entirely by digits are treated as client ids, which makes
				// the `parseInt` below safe from format errors.
				if (sub_dir.isDirectory() && sub_dir.getName().matches("\\d+")) {

					// no need to run for all-in-one session here
					if (upOnlyids != null && (!upOnlyids.isEmpty()) && upOnlyids.contains(sub_dir.getName())) {
						Log.d(LOG_TAG, "current sub dir:" + sub_dir.getName()
								+ " is fileDeliverySession only, skip in AllInOne session");
						continue;
					}

					int clientID = Integer.parseInt(sub_dir.getName());

					// skip uploads while the campaign of client 1500 is running
					if (qccTrdVer >= 21 && clientID == 1500) {
						String camp_status = Collector.getCampStatus(clientID);
						if (camp_status != null && camp_status.contains("RUNNING")) {
							Log.d(LOG_TAG, "current sub dir:" + clientID
									+ " is running state, skipping uploads current AIO job");
							continue;
						}
					}

					// don't upload for opted out states
					if (optedHandler.getOptedState(clientID) == 1) {
						Log.d(LOG_TAG, "current sub dir:" + clientID + " is optout state, skipping uploads current AIO job");
						continue;
					}

					// Connection type comes from the client's policy file (default 1); client 1504
					// is overridden to 2 whatever its policy file says.
					int conn_type = getConnTypeUpload(sub_dir);
					if(clientID == 1504) {
                        conn_type = 2;
                    }
					Log.d(LOG_TAG, "upload, clientId : " + clientID + " , connType : " + conn_type);
					upload(context, clientID, conn_type, UPLOAD_DEFAULT_REQUEST_TIMER, UPLOAD_DEFAULT_CONNECTION_TIMER);
				} else if (sub_dir.isDirectory() && sub_dir.getName().equals("meta")) {
					/*
					 * count pre-present meta
					 */
					int presentMetaCnt = 0;
					// Meta files already present count toward the limit. This happens when the
					// listing reaches the meta entry, so it constrains only `upload` calls made
					// after that point.
					String[] metaList = sub_dir.list();
					if(metaList != null) {
						presentMetaCnt = sub_dir.list().length;
					}
					mRequestNumber += presentMetaCnt;
					continue;
				}
			}
		}
	}

	/**
	 * Runs the download scan before the upload scan; each resets `mRequestNumber`, so the two do
	 * not share one limit.
	 */
	public static void prepareFileDelivery(Context context) {
		prepareFileDownloadDelivery(context);
		prepareFileUploadDelivery(context);
	}

	/**
	 * Builds one download request from the job manager's entry for jobType. Non-legacy versions go
	 * through the throttled 14-argument `download` and legacy ones through the 10-argument form.
	 * It returns 0 even when that `download` fails; only a missing job yields
	 * `PREPARE_FILEDELIVERY_FAIL_GENERATE_META`.
	 */
	public static int prepareFileDelivery(Context context, int jobType) {
		int ret_val = 0; // success

		// Read download request limit number from shared preference.
		SharedPreferences prefs = context.createDeviceProtectedStorageContext()
				.getSharedPreferences("pci", Context.MODE_PRIVATE);
		int request_num_limit = prefs.getInt(MAX_NUMBER_OF_FILE_REQUEST_IN_ONE_SESSION, 100);
		Log.d(LOG_TAG, "prepare file delivery() - max number of file request 1session:" + request_num_limit);
        mRequestNumber = 0;
		// Rebuilt first so a job whose meta is already on disk is detected as a duplicate inside
		// `download`.
		recordExistingDownloadRequest(context);

		QDMAJobManager jobManager = QDMAJobManager.getInstance();
		if (jobManager.isPresentReq(jobType)) {

			String key = jobManager.getQDMAJobKey(jobType);
			// Falls back to XTRA_ID (200) when the job's client id is null or not numeric.
			int client_id = Integer.parseInt(XTRA_ID);
			try {
				String str_client_id = jobManager.getQDMAJobClientId(jobType);
				client_id = Integer.parseInt(str_client_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String version = jobManager.getQDMAJobVersion(jobType);
			String contextStr = jobManager.getQDMAJobContext(jobType);

			int request_type = jobManager.getQDMAJobReqType(jobType);
			int conn_type = jobManager.getQDMAJobConnType(jobType);
			int request_timer = jobManager.getQDMAJobReqTimer(jobType);
			int conn_timer = jobManager.getQDMAJobConnTimer(jobType);
			// The legacy check is made on the version string; throttle data is read only for
			// non-legacy versions.
			if (!jobManager.isLegacyReq(version)) {
				String throttleCategory = jobManager.getQDMAJobThrottCategory(jobType);
				int throttleLimit = jobManager.getQDMAJobThrotLimit(jobType);
				int throttleInterval = jobManager.getQDMAJobThrotInterval(jobType);
				download(context, client_id, version, key, 0, request_type, conn_type, request_timer,
						conn_timer, contextStr, jobType, throttleCategory, throttleLimit, throttleInterval);
			} else {
				download(context, client_id, version, key, 0, request_type, conn_type, request_timer,
						conn_timer, contextStr);
			}
		} else {
			Log.d(LOG_TAG, "prepareFileDelivery - no active job");
			ret_val = PREPARE_FILEDELIVERY_FAIL_GENERATE_META;
		}
		Log.d(LOG_TAG, "prepareFileDelivery ret: " + ret_val);
		return ret_val;
	}

	/**
	 * Queues specific files chosen by the caller. This per-file `upload` does not check the
	 * session counter or call `RequestAcceptPolicy.request`, unlike the directory-wide variant.
	 */
	public static void prepareFileDelivery(Context context, List<UploaderFile> uploadList) {

		SharedPreferences prefs = context.createDeviceProtectedStorageContext()
				.getSharedPreferences("pci", Context.MODE_PRIVATE);
		int request_num_limit = prefs.getInt(MAX_NUMBER_OF_FILE_REQUEST_IN_ONE_SESSION, 100);
		Log.d(LOG_TAG, "prepare file delivery() - max number of file request 1session:" + request_num_limit);

		recordExistingUploadRequest(context);
		for (UploaderFile upFile : uploadList) {
			Log.d(LOG_TAG, "upload file : " + upFile.toString());
			// A non-numeric client id throws `NumberFormatException` out of this loop, so the
			// remaining files are not queued.
			upload(context, Integer.parseInt(upFile.getClientId()), upFile.getFileName(), upFile.getConnType(),
					upFile.getRequestTimer(), upFile.getConnTimer());
		}
	}

	/*
	 * Public method to upload to server
	 */
	public static synchronized boolean upload(Context context, int clientID, int conn_type, long requestTimer, long connTimer) {

		// Scans one client's upload directory, oldest file first. For each payload file it
		// validates the binary header, writes a meta file carrying a Base64 copy of the repacked
		// header, and registers it with `RequestAcceptPolicy.start`. It returns true when the scan
		// finishes or stops at the request limit.
		Log.d(LOG_TAG, ">> Received upload request, clientId : " + clientID);
		SharedPreferences prefs = context.createDeviceProtectedStorageContext()
				.getSharedPreferences("pci", Context.MODE_PRIVATE);
		int request_num_limit = prefs.getInt(MAX_NUMBER_OF_FILE_REQUEST_IN_ONE_SESSION, 100);

		// Connection type must be 0, 1 or 2 and the ids and timers non-negative; anything else is
		// rejected before the disk is touched.
		if ((clientID < 0) || (conn_type < 0 || conn_type > 2) || (requestTimer < 0) || (connTimer < 0)) {
			Log.e(LOG_TAG, "[ERROR] Invalid Upload Request received, please check the parameters!");
			return false;
		}

		// A request timer shorter than the connection timer is rejected, e.g. requestTimer 300
		// with connTimer 360.
		if (requestTimer < connTimer) {
			Log.e(LOG_TAG, "[ERROR] Request timer is smaller than Conn Timer");
			return false;
		}

		try {
			File upload_dropbox = Dropbox.getInstance().getClientUploadDirectory(String.valueOf(clientID));

			if (!upload_dropbox.exists()) {
				Log.e(LOG_TAG, "[ERROR] upload dropbox is not available");
				return false;
			}

			File[] uploading_files = upload_dropbox.listFiles();

			if (uploading_files == null) {
				Log.e(LOG_TAG, "upload - need to check security policies or permission");
				return false;
			}
			// sort by last modified time, since listFiles() returns the files in no particular order
			Arrays.sort(uploading_files, Comparator.comparingLong(File::lastModified));
			long file_size;

			for (File each_file : uploading_files) {
				if (each_file.isFile()) {
					// Policy files sit next to the payloads (see `getConnTypeUpload`) and are
					// never uploaded.
					if (each_file.getName().endsWith(".policy")) {
						Log.d(LOG_TAG, "skip the policy file : " + each_file.getName());
						continue;
					}
					/*
					 * to generate meta and check size is for upload
					 */
                    mUploadSizeSum = mUploadSizeSum + each_file.length();
                    // Only a warning: exceeding the heap threshold does not stop meta generation.
                    if (bExceedAvailHeap(mUploadSizeSum)) {
                        Log.w(LOG_TAG, "[WARNING] exceed limit heap from uploads, continue meta generation");
                    }

					// Returns true rather than false because reaching the limit is a normal stop;
					// this file and later ones stay in the directory for a later session.
					if (++mRequestNumber > request_num_limit) {
						Log.w(LOG_TAG, "[WARNING] total number of files > " +request_num_limit+ ", stop meta generation");
						return true;
					}

					// A denied policy check skips only this file; it stays on disk and is not
					// deleted.
					if (!RequestAcceptPolicy.request(context, clientID, true, 1, null)) {
						Log.d(LOG_TAG, "Request doesn't meet the Request Accept Policy");
						continue;
					}
					file_size = each_file.length();

					// Files too short for the fixed header are deleted, since reading them would
					// hit end of file.
					if (file_size < META_BIN_LEN) {
						Log.e(LOG_TAG, "[ERROR] remove bad file " + each_file.getName() + " with invalid file size:" + file_size);
						each_file.delete();
						continue;
					}

					try (DataInputStream dis = new DataInputStream(new FileInputStream(each_file))) {
					// Fields are read big-endian with `DataInputStream`. Input mechanism,
					// connection type, coarse location and location status (1+1+8+2 = 12 bytes)
					// are read only to advance the stream.
					int header_version = dis.readInt();
					int header_size = dis.readInt();
					int source = dis.readInt();
					byte format = dis.readByte();
					int format_version = dis.readInt();
					long timestamp = dis.readLong();
					int content_size = dis.readInt();
					dis.readByte(); // input_mechanism
					dis.readByte(); // (byte) Connection Type
					dis.readLong(); // coarseLocation
					dis.readShort(); // location_status
					long campaign_id = dis.readLong();
					int sequence_num = dis.readInt();
					long license_sn = 0;
					// The version-dependent fields follow the fixed 53 bytes: a version-8 header
					// is 61 bytes and a version-9 header is 66.
					if (header_version >= QCCTR2_1_HEADER_VER) {
						license_sn = dis.readLong();
					}

					byte encrypted = 0;
					int footer_offset = 0;

					if (header_version >= QCCTR13_0_HEADER_VER) {
						encrypted = dis.readByte();
						footer_offset = dis.readInt();
					}
					dis.close();

					StringBuffer logMsg = new StringBuffer("file size: ")
							.append(file_size).append(",content_size: ")
							.append(content_size).append(",header_version: ")
							.append(header_version).append(",header_size: ")
							.append(header_size).append(",format: ")
							.append(format).append(",timestamp: ")
							.append(timestamp).append(",campaign_id: ")
							.append(campaign_id).append(",sequence_num: ")
							.append(sequence_num).append(",license_sn: ")
							.append(license_sn).append(",encrypt: ")
							.append(encrypted).append(",footer_offset: ")
							.append(footer_offset);
					Log.v(LOG_TAG, logMsg.toString());

					// A header whose source differs from the directory's client id is deleted, so
					// files cannot be queued under another client.
					if (clientID != source) {
						logMsg = new StringBuffer("[ERROR] remove the upload file ");
						logMsg.append(each_file.getName()).append(" with invalid census header field")
								.append("-clientId:").append(clientID)
								.append(",source: ").append(source);
						Log.e(LOG_TAG, logMsg.toString());

						each_file.delete();
						continue;
					}

					// The declared sizes must add up exactly, e.g. header_size 61 plus
					// content_size 1000 must equal a file length of 1061; otherwise the file is
					// deleted.
					if ((header_size > file_size)
							|| (header_size + content_size != file_size)) {
						Log.e(LOG_TAG, "[ERROR] remove the upload file "
							+ each_file.getName()
							+ " with invalid census header field" + "-header size: "
							+ header_size + ",payload size: " + content_size
							+ ",file size: " + file_size);

						each_file.delete();
						continue;
					}

					// The repacked header has exactly header_size bytes. The 12 skipped bytes are
					// replaced by the meta creation time (8) and the file size (4), so the layout
					// length matches the source header. A header_size smaller than the bytes put
					// throws `BufferOverflowException`, which the outer catch turns into false for
					// the whole scan.
					byte[] meta_bin_array = new byte[header_size];
					ByteBuffer meta_bin_buffer = ByteBuffer.wrap(meta_bin_array);
					/*
					 * PutXXXX to meta_bin_buffer
					 */
					meta_bin_buffer.putInt(header_version);
					meta_bin_buffer.putInt(header_size);
					meta_bin_buffer.putInt(source);
					meta_bin_buffer.put(format);
					meta_bin_buffer.putInt(format_version);
					meta_bin_buffer.putLong(timestamp);
					meta_bin_buffer.putInt(content_size);
					long file_timestamp = System.currentTimeMillis();
					meta_bin_buffer.putLong(file_timestamp);
					// File length is narrowed to int, so lengths above `Integer.MAX_VALUE` wrap.
					meta_bin_buffer.putInt((int) file_size);
					meta_bin_buffer.putLong(campaign_id);
					meta_bin_buffer.putInt(sequence_num);
					if (header_version >= QCCTR2_1_HEADER_VER) { meta_bin_buffer.putLong(license_sn); }
					if (header_version >= QCCTR13_0_HEADER_VER) { meta_bin_buffer.put(encrypted); meta_bin_buffer.putInt(footer_offset); }

					StringBuffer meta_str_hex = new StringBuffer();
					for (byte i : meta_bin_array) {
						meta_str_hex.append(String.format("0x%02x ", i));
					}

					// `NO_WRAP` keeps the encoding on one line, which the line-based meta format
					// requires.
					String b64meta = Base64.encodeToString(meta_bin_array,
							Base64.NO_WRAP);

					// Duplicate detection runs only after validation, so a duplicate writes no
					// meta and does not call start.
					if (!addUploadRequest(source, each_file.getName())) {
						Log.d(LOG_TAG, "Ignore the dupliated upload request cid:" + clientID + " name:" + each_file.getName());
						continue;
					}

					File meta_dropbox = Dropbox.getInstance().getUploadMetaDirectory();

					// Picks the smallest positive number not yet used as a meta file name, e.g.
					// existing "1", "2", "4" gives 3.
					int get_meta_id = 1;

					if (meta_dropbox.exists()) {
						List<String> meta_list = Arrays.asList(meta_dropbox.list());
						while (meta_list.contains(Integer.toString(get_meta_id))) {
							get_meta_id++;
						}
					} else {
						meta_dropbox.mkdirs();
					}

					File metaFile = Dropbox.getInstance().getClientUploadMetaFile(String.valueOf(get_meta_id));
					if (!metaFile.exists()) {
						metaFile.createNewFile();
					}

					QDMAFileElementsStore fileelementsStore = QDMAFileElementsStore.getmInstance();
					// Type 1 asks the store for the upload timestamp of this client; a missing
					// value is written as "0".
					String getTimeStampfromStore = fileelementsStore.getTSData(Integer.toString(clientID), 1);
					if (getTimeStampfromStore == null) {
						getTimeStampfromStore = "0";
						Log.d(LOG_TAG, "up / getTimeStampfromStore is null ..");
					}
					try (OutputStreamWriter ow = new OutputStreamWriter(new FileOutputStream(metaFile), StandardCharsets.UTF_8);
							BufferedWriter bw = new BufferedWriter(ow)) {
						bw.write("clientID=");
						bw.write(Integer.toString(clientID));
						bw.newLine();
						bw.write("meta=");
						bw.write(b64meta);
						bw.newLine();
						bw.write("name=");
						bw.write(each_file.getName());
						bw.newLine();
						bw.write("timestamp=");
						bw.write(getTimeStampfromStore);
						bw.newLine();
						bw.write("requestType=");
						bw.write("1"); // 1: background
						bw.newLine();
						bw.write("requestTimer=");
						bw.write(Long.toString(requestTimer));
						bw.newLine();
						bw.write("createTime=");
						bw.write(Long.toString(Time
								.getCurrentTime_TimeZoneAware()));
						bw.newLine();
						bw.write("connType=");
						bw.write(Integer.toString(conn_type));
						bw.newLine();
						bw.write("connTimer=");
						bw.write(Long.toString(connTimer));
						bw.newLine();
						bw.write("@");
						bw.newLine();
					} catch (Exception e) {
						android.util.Log.e(LOG_TAG, e.toString(), e);
						return false;
					}
					// Called once per written meta file with size file_size and request type 1;
					// its return value is not checked here.
					RequestAcceptPolicy.start(context, getAppId(), clientID,
							each_file.getName(), null, null,
							1, file_size,
							Time.getCurrentTime_TimeZoneAware(), true);
					}
				}
			}
		} catch (Exception e) {
			// Any exception, including one from a single file's header, ends the whole directory
			// scan with false; files not yet reached stay queued on disk.
			android.util.Log.e(LOG_TAG, e.toString(), e);
			return false;
		}

		return true;
	}

	/*
	 * Public method to upload to server
	 */
	public static synchronized boolean upload(Context context, int clientID, String name, int conn_type, long requestTimer,
								 long connTimer) {

		// Queues one named file of one client, with the same header checks as the directory
		// variant. Every failure, including a duplicate, returns false, and invalid files are
		// deleted.
		Log.d(LOG_TAG, ">> Received upload request");
		SharedPreferences prefs = context.createDeviceProtectedStorageContext()
				.getSharedPreferences("pci", Context.MODE_PRIVATE);
		int request_num_limit = prefs.getInt(MAX_NUMBER_OF_FILE_REQUEST_IN_ONE_SESSION, 100);

		// Unlike the directory variant, a null name is also rejected.
		if ((clientID < 0) || (conn_type < 0 || conn_type > 2) || (requestTimer < 0) || (connTimer < 0 || name == null)) {
			Log.e(LOG_TAG, "[ERROR] Invalid Upload Request received, please check the parameters!");
			return false;
		}

		if (requestTimer < connTimer) {
			Log.e(LOG_TAG, "[ERROR] Request timer is smaller than Conn Timer");
			return false;
		}

		try {

			File upload_file = Dropbox.getInstance().getClientUploadFile(String.valueOf(clientID), name);

			// A null file or a missing file are both reported as unavailable.
			if (upload_file != null) {
				if (!upload_file.exists()) {
					Log.e(LOG_TAG, "[ERROR] upload file is not available");
					return false;
				}
			} else {
				Log.e(LOG_TAG, "[ERROR] upload file is not available");
				return false;
			}

			long file_size;

                file_size = upload_file.length();
                if (file_size < META_BIN_LEN) {
                    Log.e(LOG_TAG, "[ERROR] remove bad file " + upload_file.getName() + " with invalid file size:" + file_size);
                    upload_file.delete();
                    return false;
                }

                try (DataInputStream dis = new DataInputStream(new FileInputStream(upload_file))) {
                int header_version = dis.readInt();
                int header_size = dis.readInt();
                int source = dis.readInt();
                byte format = dis.readByte();
                int format_version = dis.readInt();
                long timestamp = dis.readLong();
                int content_size = dis.readInt();
                dis.readByte(); // input_mechanism
                dis.readByte(); // (byte) Connection Type
                dis.readLong(); // coarseLocation
                dis.readShort(); // location_status
                long campaign_id = dis.readLong();
                int sequence_num = dis.readInt();

                long license_sn = 0;
                if (header_version >= QCCTR2_1_HEADER_VER) {
                    license_sn = dis.readLong();
                }

				byte encrypted = 0;
				int footer_offset = 0;

				if (header_version >= QCCTR13_0_HEADER_VER) {
					encrypted = dis.readByte();
					footer_offset = dis.readInt();
				}

                dis.close();

				StringBuffer logMsg = new StringBuffer("file size: ").append(file_size)
						.append(",content_size: ").append(content_size)
						.append(",header_version: ").append(header_version)
						.append(",header_size: ").append(header_size)
						.append(",format: ").append(format)
						.append(",timestamp: ").append(timestamp)
						.append(",campaign_id: ").append(campaign_id)
						.append(",sequence_num: ").append(sequence_num)
						.append(",license_sn: ").append(license_sn)
						.append(",encrypt: ").append(encrypted)
						.append(",footer_offset: ").append(footer_offset);
				Log.v(LOG_TAG, logMsg.toString());

                // Same source and size checks as the directory variant; here a failure deletes the
                // file and returns false for the single request.
                if (clientID != source) {
                    logMsg = new StringBuffer("[ERROR] remove the upload file ");
                    logMsg.append(upload_file.getName()).append(" with invalid census header field")
                            .append("-clientId:").append(clientID)
                            .append(",source: ").append(source);
                    Log.e(LOG_TAG, logMsg.toString());

                    upload_file.delete();
                    return false;
                }

                if ((header_size > file_size) || (header_size + content_size != file_size)) {
                    Log.e(LOG_TAG, "[ERROR] remove the upload file "
                            + upload_file.getName()
                            + " with invalid census header field" + "-header size:"
                            + header_size + ",payload size: " + content_size
                            + ",file size: " + file_size);

                    upload_file.delete();
                    return false;
                }

                byte[] meta_bin_array = new byte[header_size];
                ByteBuffer meta_bin_buffer = ByteBuffer.wrap(meta_bin_array);

                /*
                 * PutXXXX to meta_bin_buffer
                 */
                meta_bin_buffer.putInt(header_version);
                meta_bin_buffer.putInt(header_size);
                meta_bin_buffer.putInt(source);
                meta_bin_buffer.put(format);
                meta_bin_buffer.putInt(format_version);
                meta_bin_buffer.putLong(timestamp);
                meta_bin_buffer.putInt(content_size);
                long file_timestamp = System.currentTimeMillis();
                meta_bin_buffer.putLong(file_timestamp);
                meta_bin_buffer.putInt((int) file_size);
                meta_bin_buffer.putLong(campaign_id);
                meta_bin_buffer.putInt(sequence_num);

                if (header_version >= QCCTR2_1_HEADER_VER) { meta_bin_buffer.putLong(license_sn); }
                if (header_version >= QCCTR13_0_HEADER_VER) { meta_bin_buffer.put(encrypted); meta_bin_buffer.putInt(footer_offset); }

                StringBuffer meta_str_hex = new StringBuffer();
                for (byte i : meta_bin_array) {
                    meta_str_hex.append(String.format("0x%02x ", i));
                }

                String b64meta = Base64.encodeToString(meta_bin_array, Base64.NO_WRAP);

                if (!addUploadRequest(source, upload_file.getName())) {
                    Log.d(LOG_TAG, "Ignore the dupliated upload request cid:" + clientID + " name:" + upload_file.getName());
                    // Returns false for a duplicate, so callers cannot tell it apart from a
                    // validation failure.
                    return false;
                }

                File meta_dropbox = Dropbox.getInstance().getUploadMetaDirectory();

                int get_meta_id = 1;

                if (meta_dropbox.exists()) {
                    List<String> meta_list = Arrays.asList(meta_dropbox.list());
                    while (meta_list.contains(Integer.toString(get_meta_id))) {
                        get_meta_id++;
                    }
                } else {
                    meta_dropbox.mkdirs();
                }

                File metaFile = Dropbox.getInstance().getClientUploadMetaFile(String.valueOf(get_meta_id));
                if (!metaFile.exists()) {
                    metaFile.createNewFile();
                }

                QDMAFileElementsStore fileelementsStore = QDMAFileElementsStore.getmInstance();
                String getTimeStampfromStore = fileelementsStore.getTSData(Integer.toString(clientID), 1);
                if (getTimeStampfromStore == null) {
					getTimeStampfromStore = "0";
					Log.d(LOG_TAG, "up / getTimeStampfromStore is null ..");
				}
				// createTime defaults to the current time but is replaced by the second
				// dot-separated part of the file name when that part is all digits.
				String createTime = String.valueOf(Time.getCurrentTime_TimeZoneAware());
				// use the creation time carried in the file name when present
				String timeStamp[] = upload_file.getName().split("\\.");
				// E.g. "trace.1234567890.bin" gives "1234567890", while "trace.bin" or "a.b1.c"
				// keep the current time.
				if(timeStamp.length > 1 && timeStamp[1].matches("\\d+")) {
					createTime = timeStamp[1];
					Log.d(LOG_TAG, "getCreateTimeMs : " + createTime);
				}
                try (OutputStreamWriter ow = new OutputStreamWriter(new FileOutputStream(metaFile), StandardCharsets.UTF_8);
                     BufferedWriter bw = new BufferedWriter(ow)) {
                    bw.write("clientID=");
                    bw.write(Integer.toString(clientID));
                    bw.newLine();
                    bw.write("meta=");
                    bw.write(b64meta);
                    bw.newLine();
                    bw.write("name=");
                    bw.write(upload_file.getName());
                    bw.newLine();
                    bw.write("timestamp=");
                    bw.write(getTimeStampfromStore);
                    bw.newLine();
                    bw.write("requestType=");
                    bw.write("1"); // 1: background
                    bw.newLine();
                    bw.write("requestTimer=");
                    bw.write(Long.toString(requestTimer));
                    bw.newLine();
                    bw.write("createTime=");
					bw.write(createTime);
                    bw.newLine();
                    bw.write("connType=");
                    bw.write(Integer.toString(conn_type));
                    bw.newLine();
                    bw.write("connTimer=");
                    bw.write(Long.toString(connTimer));
                    bw.newLine();
                    bw.write("@");
                    bw.newLine();
                } catch (Exception e) {
                    android.util.Log.e(LOG_TAG, e.toString(), e);
                    return false;
                }
                // Registers the upload only after the meta file was written successfully; the
                // result is not checked and true is returned.
                RequestAcceptPolicy.start(context, getAppId(), clientID,
						upload_file.getName(), null, null,
                        1, file_size,
                        Time.getCurrentTime_TimeZoneAware(), true);
                }
		} catch (Exception e) {
			android.util.Log.e(LOG_TAG, e.toString(), e);
			return false;
		}
		return true;

	}

	/*
	 * Public method to download from server
	 */
	public static synchronized boolean download(Context context, int clientID, String version, String key, int requestSender,
							int requestType, int conn_type, long requestTimer, long connTimer) {
		// Legacy binder download: validates the request, checks `RequestAcceptPolicy.request`,
		// writes download meta with context "null" and returns the result of
		// `RequestAcceptPolicy.start`.
		Log.d(LOG_TAG, ">> Received download request");
		if ((version == null) || (key == null) || (clientID < 0) || (requestType < 0) || (conn_type < 0 || conn_type > 2)
				|| (requestTimer < 0) || (connTimer < 0)) {
			Log.e(LOG_TAG, "[ERROR] Invalid Download Request received, please check the parameters!");
			return false;
		}

		if (requestTimer < connTimer) {
			Log.e(LOG_TAG, "[ERROR] Request timer is smaller than Conn Timer");
			return false;
		}

		// The policy check happens before any file is written, so a denied request leaves no meta
		// behind.
		if (!RequestAcceptPolicy.request(context, clientID, false, requestType, key)) {
			Log.d(LOG_TAG, "Request is denied by Request Accept Policy");
			return false;
		}

		try {
            File meta_dropbox = Dropbox.getInstance().getDownloadMetaDirectory();

			int get_meta_id = 1;

			if (meta_dropbox.exists()) {
				// Duplicate detection runs only when the meta directory already exists; on the
				// first-ever request the directory is created and this request is not added to the
				// set.
				if (!addDownloadRequest(clientID, version, key, String.valueOf(requestType))) {
					Log.d(LOG_TAG, "Ignore the dupliated download request cid:" + clientID + " version:" + version + " key:"
							+ key + " reqtype:" + requestType);
					return false;
				}
				List<String> meta_list = Arrays.asList(meta_dropbox.list());

				while (meta_list.contains(Integer.toString(get_meta_id))) {
					get_meta_id++;
				}

			} else {
				meta_dropbox.mkdirs();
			}

			File metaFile = Dropbox.getInstance().getClientDownloadMetaFile(String.valueOf(get_meta_id));

			if (!metaFile.exists()) {
				metaFile.createNewFile();
			}

			QDMAFileElementsStore fileelementsStore = QDMAFileElementsStore.getmInstance();
			// Type 0 selects the download timestamp of this client in the store, in contrast to
			// type 1 for uploads.
			String getTimeStampfromStore = fileelementsStore.getTSData(Integer.toString(clientID), 0);
			if (getTimeStampfromStore == null) {
				getTimeStampfromStore = "0";
				Log.d(LOG_TAG, "dl / getTimeStampfromStore is null ..");
			}

			try (OutputStreamWriter ow = new OutputStreamWriter(new FileOutputStream(metaFile), StandardCharsets.UTF_8);
					BufferedWriter bw = new BufferedWriter(ow)) {
				// Line order must match `recordExistingDownloadRequest`: clientID, version and key
				// are the first three lines, and it searches later lines for requestType.
				bw.write("clientID=");
				bw.write(Integer.toString(clientID));
				bw.newLine();
				bw.write("version=");
				bw.write(version);
				bw.newLine();
				bw.write("key=");
				bw.write(key);
				bw.newLine();
				bw.write("timestamp=");
				bw.write(getTimeStampfromStore);
				bw.newLine();

				bw.write("requestSender=");
				bw.write(Integer.toString(requestSender));
				bw.newLine();

				bw.write("requestType=");
				bw.write(Integer.toString(requestType));
				bw.newLine();
				bw.write("requestTimer=");
				bw.write(Long.toString(requestTimer));
				bw.newLine();
				bw.write("createTime=");
				bw.write(Long.toString(Time.getCurrentTime_TimeZoneAware()));
				bw.newLine();
				bw.write("connType=");
				bw.write(Integer.toString(conn_type));
				bw.newLine();
				bw.write("connTimer=");
				bw.write(Long.toString(connTimer));
				bw.newLine();
				bw.write("context=");
				// This overload has no context parameter, so the literal "null" is written, the
				// same text the 10-argument form writes for a null context.
				bw.write("null");
				bw.newLine();
				bw.write("@");
				bw.newLine();

			} catch (Exception e) {
				android.util.Log.e(LOG_TAG, e.toString(), e);
				return false;
			}

		} catch (Exception e) {
			android.util.Log.e(LOG_TAG, e.toString(), e);
			return false;
		}
		// The boolean result of start decides success only after the meta file is already written.
		return RequestAcceptPolicy.start(context, getAppId(), clientID, null, version, key, requestType, 0,
				Time.getCurrentTime_TimeZoneAware(), false);
	}

	public static synchronized int download(Context context, int clientID, String version, String key, int requestSender,
			  int requestType, int conn_type, long requestTimer, long connTimer, String contextStr) {
		// Same flow as the 9-argument form, but with result codes and an optional context string.
		// XTRA_ID requests skip the timer comparison and the policy request.
		Log.d(LOG_TAG, "download request");
		if ((version == null) || (key == null) || (clientID < 0) || (requestType < 0) || (conn_type < 0 || conn_type > 2)
				|| (requestTimer < 0) || (connTimer < 0)) {
			Log.e(LOG_TAG, "[ERROR] Invalid Download Request received, please check the parameters!");
			return PREPARE_FILEDELIVERY_FAIL_GENERATE_META;
		}

		// For client 200 even requestTimer < connTimer is accepted, and no policy request is made
		// before writing meta.
		if (clientID != Integer.parseInt(XTRA_ID)) {
			if (requestTimer < connTimer) {
				Log.e(LOG_TAG, "[ERROR] Request timer is smaller than Conn Timer");
				return PREPARE_FILEDELIVERY_FAIL_GENERATE_META;
			}

			if (!RequestAcceptPolicy.request(context, clientID, false, requestType, key)) {
				Log.d(LOG_TAG, "Request is denied by Request Accept Policy");
				return PREPARE_FILEDELIVERY_FAIL_ACCEPT_POLICY;
			}
		}
		
		try {
            File meta_dropbox = Dropbox.getInstance().getDownloadMetaDirectory();

			int get_meta_id = 1;

			if (meta_dropbox.exists()) {
				if (!addDownloadRequest(clientID, version, key, String.valueOf(requestType))) {
					StringBuffer logMsg = new StringBuffer("Ignore the dupliated download request cid:");
					logMsg.append(clientID).append(" version:").append(version)
							.append(",key: ").append(key)
							.append(",reqtype: ").append(requestType);
					Log.d(LOG_TAG, logMsg.toString());
					// Duplicates get their own code so callers such as
					// `prepareFileDownloadDelivery` can tell them from failures; nothing is
					// written for them.
					return PREPARE_FILEDELIVERY_DUPLICATED_META;
				}
				List<String> meta_list = Arrays.asList(meta_dropbox.list());

				while (meta_list.contains(Integer.toString(get_meta_id))) {
					get_meta_id++;
				}

			} else {
				meta_dropbox.mkdirs();
			}

			File metaFile = Dropbox.getInstance().getClientDownloadMetaFile(String.valueOf(get_meta_id));

			if (!metaFile.exists()) {
				metaFile.createNewFile();
			}

			QDMAFileElementsStore fileelementsStore = QDMAFileElementsStore.getmInstance();
			String getTimeStampfromStore = fileelementsStore.getTSData(Integer.toString(clientID), 0);
			if (getTimeStampfromStore == null) {
				getTimeStampfromStore = "0";
				Log.d(LOG_TAG, "dl / getTimeStampfromStore is null ..");
			}

			try (OutputStreamWriter ow = new OutputStreamWriter(new FileOutputStream(metaFile), StandardCharsets.UTF_8);
					BufferedWriter bw = new BufferedWriter(ow)) {
				bw.write("clientID=");
				bw.write(Integer.toString(clientID));
				bw.newLine();
				bw.write("version=");
				bw.write(version);
				bw.newLine();
				bw.write("key=");
				bw.write(key);
				bw.newLine();
				bw.write("timestamp=");
				bw.write(getTimeStampfromStore);
				bw.newLine();

				bw.write("requestSender=");
				bw.write(Integer.toString(requestSender));
				bw.newLine();

				bw.write("requestType=");
				bw.write(Integer.toString(requestType));
				bw.newLine();
				bw.write("requestTimer=");
				bw.write(Long.toString(requestTimer));
				bw.newLine();
				bw.write("createTime=");
				bw.write(Long.toString(Time.getCurrentTime_TimeZoneAware()));
				bw.newLine();
				bw.write("connType=");
				bw.write(Integer.toString(conn_type));
				bw.newLine();
				bw.write("connTimer=");
				bw.write(Long.toString(connTimer));
				bw.newLine();
				bw.write("context=");
				// A null context is written as the literal "null", which matches what the other
				// overload writes.
				if (contextStr != null) {
					bw.write(contextStr);
				} else {
					bw.write("null");
				}
				bw.newLine();
				bw.write("@");
				bw.newLine();

			} catch (Exception e) {
				android.util.Log.e(LOG_TAG, e.toString(), e);
				return PREPARE_FILEDELIVERY_FAIL_GENERATE_META;
			}

		} catch (Exception e) {
			android.util.Log.e(LOG_TAG, e.toString(), e);
			return PREPARE_FILEDELIVERY_FAIL_GENERATE_META;
		}
		// A false start is reported as `FAIL_ACCEPT_POLICY` even though the meta file already
		// exists.
		boolean ret = RequestAcceptPolicy.start(context, getAppId(), clientID, null, version, key, requestType, 0,
				Time.getCurrentTime_TimeZoneAware(), false);
		if (ret) {
			return PREPARE_FILEDELIVERY_DONE;
		} else {
			return PREPARE_FILEDELIVERY_FAIL_ACCEPT_POLICY;
		}
	}

	public static synchronized int download(Context context, int clientID, String version, String key, int requestSender,
			  int requestType, int conn_type, long requestTimer, long connTimer, String contextStr,
			  int jobType, String throttleCategory, int throttleLimit, int throttleInterval) {
		// Throttled download for non-legacy job requests: the policy check and registration take a
		// throttle category, limit and interval, and the timestamp line comes from the job
		// manager.
		StringBuffer logMsg = new StringBuffer("download request, throttleCategory=");
		logMsg.append(throttleCategory).append(", jobType: ").append(jobType);
		Log.d(LOG_TAG, logMsg.toString());

		// Besides the usual checks, the category must be non-null and the limit and interval
		// non-negative.
		if ((version == null) || (key == null) || (throttleCategory == null)
				|| (clientID < 0) || (requestType < 0) || (conn_type < 0 || conn_type > 2)
				|| (requestTimer < 0) || (connTimer < 0)
				|| (throttleLimit < 0) || throttleInterval < 0) {
			Log.e(LOG_TAG, "[ERROR] Invalid Download Request received, please check the parameters!");
			return PREPARE_FILEDELIVERY_FAIL_GENERATE_META;
		}

		if (clientID != Integer.parseInt(XTRA_ID)) {
			if (requestTimer < connTimer) {
				Log.e(LOG_TAG, "[ERROR] Request timer is smaller than Conn Timer");
				return PREPARE_FILEDELIVERY_FAIL_GENERATE_META;
			}
			/* interval from minutes to seconds */
			if (!RequestAcceptPolicy.request(context, clientID, false, requestType,
					throttleCategory, throttleLimit, throttleInterval * 60)) {
				Log.d(LOG_TAG, "Request is denied by Request Accept Policy");
				return PREPARE_FILEDELIVERY_FAIL_ACCEPT_POLICY;
			}
		}

		try {
			File meta_dropbox = Dropbox.getInstance().getDownloadMetaDirectory();

			int get_meta_id = 1;

			if (meta_dropbox.exists()) {
				if (!addDownloadRequest(clientID, version, key, String.valueOf(requestType))) {
					logMsg = new StringBuffer("Ignore the dupliated download request cid:");
					logMsg.append(clientID).append(" version:").append(version)
							.append(",key: ").append(key)
							.append(",reqtype: ").append(requestType);
					Log.d(LOG_TAG, logMsg.toString());
					return PREPARE_FILEDELIVERY_DUPLICATED_META;
				}
				List<String> meta_list = Arrays.asList(meta_dropbox.list());
				while (meta_list.contains(Integer.toString(get_meta_id))) {
					get_meta_id++;
				}
			} else {
				meta_dropbox.mkdirs();
			}

			File metaFile = Dropbox.getInstance().getClientDownloadMetaFile(String.valueOf(get_meta_id));

			if (!metaFile.exists()) {
				metaFile.createNewFile();
			}

			String getTimeStampfromStore = null;
			// When throttling is disabled, a fixed timestamp value is written instead of the job's
			// last success time.
			if (RequestAcceptPolicy.isThrottlingDisabled(context)) {
				getTimeStampfromStore = "1000000000000";
				Log.d(LOG_TAG, "Disabled throttling, lsTime set to 1000000000000");
			} else {
				QDMAJobManager jobManager = QDMAJobManager.getInstance();
				// The last success time is tracked per job type, not per client as in the other
				// overloads; a missing value becomes "0".
				getTimeStampfromStore = jobManager.getLastSucceedTime(jobType);
				if (getTimeStampfromStore == null) {
					getTimeStampfromStore = "0";
					Log.d(LOG_TAG, "jobType: " + jobType + ", getTimeStampfromStore is 0");
				}
			}

			// create download meta
			try (OutputStreamWriter ow = new OutputStreamWriter(new FileOutputStream(metaFile), StandardCharsets.UTF_8);
				 BufferedWriter bw = new BufferedWriter(ow)) {
				bw.write("clientID=");
				bw.write(Integer.toString(clientID));
				bw.newLine();
				bw.write("version=");
				bw.write(version);
				bw.newLine();
				bw.write("key=");
				bw.write(key);
				bw.newLine();
				bw.write("timestamp=");
				bw.write(getTimeStampfromStore);
				bw.newLine();
				bw.write("requestSender=");
				bw.write(Integer.toString(requestSender));
				bw.newLine();
				bw.write("requestType=");
				bw.write(Integer.toString(requestType));
				bw.newLine();
				bw.write("requestTimer=");
				bw.write(Long.toString(requestTimer));
				bw.newLine();
				bw.write("createTime=");
				bw.write(Long.toString(Time.getCurrentTime_TimeZoneAware()));
				bw.newLine();
				bw.write("connType=");
				bw.write(Integer.toString(conn_type));
				bw.newLine();
				bw.write("connTimer=");
				bw.write(Long.toString(connTimer));
				bw.newLine();
				bw.write("context=");
				if (contextStr != null) {
					bw.write(contextStr);
				} else {
					bw.write("null");
				}
				bw.newLine();
				bw.write("@");
				bw.newLine();
			} catch (Exception e) {
				android.util.Log.e(LOG_TAG, e.toString(), e);
				return PREPARE_FILEDELIVERY_FAIL_GENERATE_META;
			}

		} catch (Exception e) {
			android.util.Log.e(LOG_TAG, e.toString(), e);
			return PREPARE_FILEDELIVERY_FAIL_GENERATE_META;
		}
		// register
		boolean ret = RequestAcceptPolicy.start(context, getAppId(), clientID, null, version, key,
				throttleCategory, requestType, 0,
				Time.getCurrentTime_TimeZoneAware(), false);
		if (ret) {
			return PREPARE_FILEDELIVERY_DONE;
		} else {
			return PREPARE_FILEDELIVERY_FAIL_ACCEPT_POLICY;
		}
	}

	/**
	 * Read-and-clear: only the first `start` call after a bind receives the bound app id, and
	 * later calls pass null until the next `onBind`.
	 */
	private static String getAppId() {
		String appId = m_strAppId;
		m_strAppId = null;
		return appId;
	}

	/**
	 * The parameter is a client directory, not an id. The method returns the connType of the first
	 * `.policy` file in it whose value is all digits, or 1 when there is none. A value outside 0
	 * to 2 is returned as is, and `upload` then rejects the request.
	 */
	private static int getConnTypeUpload(File clientID) {
		Log.d(LOG_TAG, "getConnTypeUpload" + " clientID: " + clientID.getName());
		int retType = 1;
		String policy = clientID.getName() + ".policy";
		if (clientID.exists()) {
			File[] lists = clientID.listFiles();
			if (lists != null) {
				for (File file : lists) {
					// Any file ending in ".policy" qualifies, so the directory's own "<id>.policy"
					// has no priority over others; listing order decides.
					if (policy.equals(file.getName()) || (file.getName().endsWith(".policy"))) {
						Log.v(LOG_TAG, "getConnTypeUpload" + " policy file : " + file.getName());
						String type = CommonFileOp.getValueFromFile(file.getAbsolutePath(), "connType");
						if (type != null && type.matches("\\d+")) {
							retType = Integer.parseInt(type);
							Log.d(LOG_TAG, "getConnTypeUpload" + " retType : " + retType);
							break;
						}
					}
				}
			} else {
				Log.e(LOG_TAG, "[ERROR] getConnType - cliendID is empty");
			}
		} else {
			Log.e(LOG_TAG, "[ERROR] getConnType - cliendID is not available");
		}
		return retType;
	}

	/**
	 * Reports whether checkSize is above 80% of the max heap as set by
	 * `prepareFileUploadDelivery`. If that method has not run, the threshold is 0 and any positive
	 * size reports reached. Callers only log the result.
	 */
	private static boolean bExceedAvailHeap(long checkSize) {
		boolean reachedLimit = false;
		StringBuffer memInfo = new StringBuffer("maxHeapSize: ");
		memInfo.append(mMaxHeapSize / (1024L * 1024L)).append("MB ")
				.append(",thresholdSize: ")
				.append(mThresholdSize / (1024L * 1024L))
				.append("MB").append(", checkSize: ").append(checkSize);

		if (checkSize > mThresholdSize) {
			reachedLimit = true;
			Log.w(LOG_TAG, memInfo + " " + ",reachedLimit: " + reachedLimit);
		} else {
			Log.d(LOG_TAG, memInfo + " " + ",reachedLimit: " + reachedLimit);
		}
		return reachedLimit;
	}

	/**
	 * True between `onBind` and `onUnbind`; the flag is static, so it is shared by all instances.
	 */
	private static boolean isBound() {
		return mIsBound;
	}

	/**
	 * Only receivers holding the given permission get the intent.
	 */
	public static void sendBroadcast(Context context, Intent intent) {
		context.sendBroadcast(intent, "com.qualcomm.qti.qdma.permission.QDMA");
	}

	/**
	 * Binder exposed to bound clients; its upload and download calls rebuild the duplicate sets
	 * from disk before delegating to the static methods.
	 */
	private final IFileDelivery.Stub mBinder = new IFileDelivery.Stub() {

		@Override
		public boolean unregisterCallback(IFileDeliveryCallback cb) throws RemoteException {
			// Unregistering succeeds only if this instance registered a callback and the list
			// actually removed cb.
			if(bRegisteredCallback) {
				if(callbacks.unregister(cb)) {
					bRegisteredCallback = false;
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean registerCallback(IFileDeliveryCallback cb) throws RemoteException {
			ApplicationManager mngr = (ApplicationManager) ApplicationManager.getContext();

			// No callback is accepted while the application reports it is not ready to run.
			if (!mngr.isOkToRun()) {
				return false;
			}

			// A second registration is refused until the first is unregistered, even for a
			// different callback.
			if(!bRegisteredCallback) {
				if(callbacks.register(cb)) {
					bRegisteredCallback = true;
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean upload(int clientID, int conn_type, long requestTimer, long connTimer) throws RemoteException {
			// Resets the session counter so a binder upload is not capped by an earlier prepare
			// pass, then rebuilds the upload set so files already queued are skipped.
			mRequestNumber = 0; //not control upload
			recordExistingUploadRequest(FileDeliveryService.this);
			return FileDeliveryService.upload(FileDeliveryService.this, clientID, conn_type, requestTimer, connTimer);
		}

		@Override
		public boolean download(int clientID, String version, String key, int requestType,
		   					    int conn_type, long requestTimer, long connTimer)
								throws RemoteException{
			// register download requests
			recordExistingDownloadRequest(FileDeliveryService.this);

			// param set
			int requestSender = 1;

			// requestSender 1 marks binder-originated requests in the meta file, versus 0 for
			// `.req` files.
			return FileDeliveryService.download(FileDeliveryService.this, clientID, version, key,
					requestSender, requestType, conn_type, requestTimer, connTimer);
		}
	};

	/**
	 * Clears the XTRA_ID download directory except files carrying either integrity prefix and the
	 * file whose name equals `RequestAcceptPolicy.m_strIntFileName`. Subdirectories are left
	 * alone, and a missing directory simply returns.
	 */
	public static void deleteXTRAReqFile() {
		Log.d(LOG_TAG, "deleteXTRAReqFile()");

		File fileDnldDir = Dropbox.getInstance().getClientDownloadDirectory(XTRA_ID);

		File[] fileDnlds = fileDnldDir.listFiles();

		if (fileDnlds == null) {
			return;
		}

		for (File f : fileDnlds) {
			if (f.isFile() == false) {
				continue;
			}
			if (f.getName().contains(FDS_XTRA_PREFIX_INTEGRITY1_FILE) == true) {
				continue;
			}
			if (f.getName().contains(FDS_XTRA_PREFIX_INTEGRITY2_FILE) == true) {
				continue;
			}
			// With no integrity file name recorded, every non-integrity file is deleted.
			if (RequestAcceptPolicy.m_strIntFileName == null) {
				if(f.delete() != true){
					Log.w(LOG_TAG, "Failed to delete file, " + f.getName());
				}
			} else {
				if (f.getName().equals(RequestAcceptPolicy.m_strIntFileName) == false) {
					if(f.delete() != true){
						Log.w(LOG_TAG, "Failed to delete file, " + f.getName());
					}
				}
			}
		}
	}

	/**
	 * Deletes every file in the XTRA_ID directory that carries an integrity prefix, plus a
	 * non-integrity file whose name contains `RequestAcceptPolicy.m_strIntFileName`.
	 */
	public static void deleteIntegrityReqFile() {
		Log.d(LOG_TAG, "deleteIntegrityReqFile()");

		File fileDnldDir = Dropbox.getInstance().getClientDownloadDirectory(XTRA_ID);

		File[] fileDnlds = fileDnldDir.listFiles();

		if (fileDnlds == null) {
			return;
		}

		for (File f : fileDnlds) {
			if (f.isFile() == false) {
				continue;
			}
			if ((f.getName().contains(FDS_XTRA_PREFIX_INTEGRITY1_FILE) == false)
					&& (f.getName().contains(FDS_XTRA_PREFIX_INTEGRITY2_FILE) == false)) {
				if (RequestAcceptPolicy.m_strIntFileName != null) {
					if (f.getName().contains(RequestAcceptPolicy.m_strIntFileName) == true) {
						if (f.delete() != true) {
							Log.w(LOG_TAG, "Failed to delete file, " + f.getName());
						}
						// Cleared after the first match, so later files containing the same name
						// are kept in this pass.
						RequestAcceptPolicy.m_strIntFileName = null;
					}
				}
			} else {
				if (f.delete() != true) {
					Log.w(LOG_TAG, "Failed to delete file, " + f.getName());
				}
			}
		}
	}

	/**
	 * Dry-run policy check for a job: it asks `RequestAcceptPolicy` without writing meta or
	 * calling start. It returns 0 when allowed, `FAIL_ACCEPT_POLICY` when denied and
	 * `FAIL_GENERATE_META` when no job is present.
	 */
	public static int checkRAPReq(Context context, int jobType) {
		Log.i(LOG_TAG, "checkRAPReq(), jobType : " + jobType);
		int ret_val = 0;

		QDMAJobManager jobManager = QDMAJobManager.getInstance();
		if (jobManager.isPresentReq(jobType)) {
			String key = jobManager.getQDMAJobKey(jobType);
			int request_type = jobManager.getQDMAJobReqType(jobType);
			String client_id = jobManager.getQDMAJobClientId(jobType);
			String version = jobManager.getQDMAJobVersion(jobType);

			if (!jobManager.isLegacyReq(version)) {
				String throttleCategory = jobManager.getQDMAJobThrottCategory(jobType);
				int throttleLimit = jobManager.getQDMAJobThrotLimit(jobType);
				int throttleInterval = jobManager.getQDMAJobThrotInterval(jobType);
				// Unlike `prepareFileDelivery`, there is no XTRA_ID fallback here: a non-numeric
				// client id throws `NumberFormatException` to the caller.
				if (!RequestAcceptPolicy.request(context, Integer.parseInt(client_id), false,
						request_type, throttleCategory, throttleLimit, throttleInterval * 60)) {
					Log.d(LOG_TAG, "Request is denied by Request Accept Policy");
					ret_val = PREPARE_FILEDELIVERY_FAIL_ACCEPT_POLICY;
				}
			} else {
				if (!RequestAcceptPolicy.request(context, Integer.parseInt(client_id), false,
						request_type, key)) {
					Log.d(LOG_TAG, "Request is denied by Request Accept Policy");
					ret_val = PREPARE_FILEDELIVERY_FAIL_ACCEPT_POLICY;
				}
			}
		} else {
			Log.d(LOG_TAG, "checkRAPReq - req is not present");
			ret_val = PREPARE_FILEDELIVERY_FAIL_GENERATE_META;
		}
		Log.i(LOG_TAG, "checkRAPReq ret: " + ret_val);
		return ret_val;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// `START_STICKY` asks the system to recreate the service after it is killed.
		int ret = START_STICKY;
		return ret;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(LOG_TAG, ">> onBind(), intent=" + intent);
		// Captures the caller's app id for the next `start` call; a missing extra leaves it null.
		m_strAppId = intent.getStringExtra("appid");
		Log.i(LOG_TAG, "appid=" + m_strAppId);
		mIsBound = true;

		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(LOG_TAG, ">> onUnbind(), intent=" + intent);
		m_strAppId = null;
		mIsBound = false;
		// Returning false means the system will not call `onRebind`; the next bind goes through
		// `onBind` again and captures a new app id.
		return false;
	}
}
