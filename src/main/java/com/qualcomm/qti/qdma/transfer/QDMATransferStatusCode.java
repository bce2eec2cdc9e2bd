/*
 * Encodes a transfer outcome into one int with a decimal field for each part, following the
 * formula in the class comment. All callers go through one shared instance. The session digit
 * comes from the application's last session type, which is read on every call.
 */
package com.qualcomm.qti.qdma.transfer;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;

/*
 * class QDMATransferStatusCode
 * statusCode = code * 10000 + originator * 1000 + type * 100 + sessionid * 10 + connType
 * originator: Client originated(1)/Server originated(2)
 * sessionid: derived from the last session type
 */
public class QDMATransferStatusCode {
    private static final String LOG_TAG = "TransferStatusCode";
	public static final int ClientOriginated = 1;
	public static final int ServerOriginated = 2;
	public static final int DM_TYPE = 1;
	public static final int DL_TYPE = 2;
	public static final int SESSION_ID_ALLINONE = 1;
	public static final int SESSION_ID_FILE_DL = 2;
	public static final int SESSION_ID_FILE_UP = 3;
	public static final int SESSION_ID_FILE_CACHED = 4;
	
	private static QDMATransferStatusCode mInstance = new QDMATransferStatusCode();
	
	public static QDMATransferStatusCode getmInstance() {
		return mInstance;
	}

	/**
	 * Session types 9, 11, 10 and 17 map to digits 1 to 4, and any other type leaves the digit at
	 * 0. The fields stay separate only while userinfo, type, sessionid and conntype are each 0 to
	 * 9. Example: userinfo 1, type 2, session type 10, conntype 1 and code 503 give 5030000 + 1000
	 * + 200 + 30 + 1 = 5031231.
	 */
	public int generatedStatus(int userinfo, int type, int conntype, int code) {
		int sessionid = 0;
		int mSessionType = ApplicationManager.getInstance().getLastSessionType();
		// map the application session type to the session id digit
		if (mSessionType == 9)
			sessionid = QDMATransferStatusCode.SESSION_ID_ALLINONE;
		else if (mSessionType == 11)
			sessionid = QDMATransferStatusCode.SESSION_ID_FILE_DL;
		else if (mSessionType == 10)
			sessionid = QDMATransferStatusCode.SESSION_ID_FILE_UP;
		else if (mSessionType == 17)
			sessionid = QDMATransferStatusCode.SESSION_ID_FILE_CACHED;

        StringBuffer logMsg = new StringBuffer();
        logMsg.append("generatedStatus, originator: ").append(userinfo);
        logMsg.append(", type: ").append(type);
        logMsg.append(", sessionid: ").append(sessionid);
        logMsg.append(", connType: ").append(conntype);
        logMsg.append(", code: ").append(code);
        Log.i(LOG_TAG, logMsg.toString());
		int statusCode = userinfo * 1000 + type * 100 + sessionid * 10 + conntype + code*10000;
		Log.i(LOG_TAG, "generatedStatus, statusCode: " + statusCode);
		return statusCode;
	}
}
