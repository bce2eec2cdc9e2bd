/*
 * Builds Volley byte-array requests for transfers and turns each outcome into one callback,
 * resultCBMethod(tag, status, size, header text), on the caller's QDMATransferRequestCB.
 * QDMAStartRequest saves the method, file name, sender, client ID and callback in fields. It then
 * creates the request with this class's two listeners and returns it without submitting it. The
 * success listener writes GET bodies into a dropbox location and reports the HTTP status. The
 * error listener maps Volley failures to a local code, and client-side and error outcomes are
 * packed by QDMATransferStatusCode.generatedStatus with originator, type, session and network
 * digits.
 */
package com.qualcomm.qti.qdma.transfer;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.innodme.DMEFileService;
import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.collector.Collector;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.util.NetworkStat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

public class QDMATransferRequestManager {
	private static final String LOG_TAG = "TransferRequestManager";
	/**
	 * Each instance holds only its most recent request's state, and both listeners read these
	 * fields when Volley delivers a result. Calling QDMAStartRequest again on the same manager
	 * therefore changes what the earlier request's callbacks see.
	 */
	private QDMATransferStreamVolleyRequest mVolleyRequest = null;
	private QDMATransferRequestCB mQDMATransferRequestCB;
	private int mRequestMethod;
	private String mFilename;
	private int mReqSender;
	private String mClientID;
	/**
	 * A download is accepted only when it is shorter than 1*1024*1024 = 1048576 bytes, so a body
	 * of exactly 1048576 bytes is reported as too large.
	 */
	public int MAX_DL_SIZE = 1*1024*1024;
	/**
	 * If this response header is present, its value is passed to the callback as
	 * "x-amz-meta-xtra-di=<value>". Matching is exact and case-sensitive.
	 */
	public static final String XTRA4_AMZ_META_DL ="x-amz-meta-xtra-di";
	/**
	 * Retry settings for Volley's DefaultRetryPolicy: a first timeout of 60000 ms and up to 2
	 * retries. Each retry grows the timeout by half, giving 60000, 90000 and then 135000 ms.
	 */
	public int connectTimeout = 60000;
	public int connectionRetry = 2;
	public float backoffMultiplier = 0.5F;
	private Context mContext;
	
	/**
	 * These local codes go into the top digits of a generated status (code * 10000) and are not
	 * HTTP responses. TIME_OUT_STATUS and UNDEFINED_ERROR_STATUS share the value 407.
	 */
	public static final int UNKNOWN_METHOD_STATUS = 499;
	public static final int VOLLEY_EXCEPTION_STATUS = 498;
	public static final int UNDEFINED_ERROR_STATUS = 407;
	//for http error from volley
	public static final int TIME_OUT_STATUS = 407;
	public static final int MALFORMED_URL_STATUS = 411;
	public static final int NETWORK_ERROR_STATUS = 503;
	public static final int SERVER_ERROR_STATUS = 500;
	public static final int PARSE_ERROR_STATUS = 422;
	public static final int EXCEED_MAXSIZE_STATUS = 455;
	public static final int NO_CONNECTION_STATUS= 699;
	public static final int OCSP_ERROR_STATUS = 601;
	public static final int TCP_FIN_STATUS = 602;
	public static final int SSL_EXCEPTION_STATUS = 603;

	public QDMATransferRequestManager(Context context) {
		super();
		mContext = context;
	}


	/**
	 * Records the parameters in fields, then builds and configures the request. Nothing here
	 * queues it, so the caller must add the returned request to a Volley RequestQueue. The tag set
	 * here is what every callback hands back to identify the transfer.
	 */
	public QDMATransferStreamVolleyRequest QDMAStartRequest(int reqMethod, String url, String filename, String tag, String connType,int reqSender, String clinetid, QDMATransferRequestCB requestCB, HashMap<String, String> headers, String mimeType, byte[] dataBody) {
		mQDMATransferRequestCB = requestCB;
		mFilename = filename;
		mRequestMethod = reqMethod;
		mReqSender = reqSender;
		mClientID = clinetid;
		mVolleyRequest = new QDMATransferStreamVolleyRequest(mRequestMethod, url, QDMAVolleyReqSuccessListener(), QDMAVolleyReqErrorListener(), headers, mimeType, dataBody);
		DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(connectTimeout, connectionRetry, backoffMultiplier); //set retry and timeout policy
		mVolleyRequest.setRetryPolicy(retryPolicy);
		// Makes Volley apply the retry policy to connection failures and server error responses as
		// well.
		mVolleyRequest.setShouldRetryConnectionErrors(true);
		mVolleyRequest.setShouldRetryServerErrors(true);
		mVolleyRequest.setTag(tag);
		return mVolleyRequest;
		
	}

	/**
	 * Success callback. Only GET bodies are stored. POST and PUT report the raw HTTP status read
	 * from the request, and PUT also passes back the file name as the last argument.
	 */
	private Response.Listener<byte[]> QDMAVolleyReqSuccessListener() {
		return new Response.Listener<byte[]>() {
			@Override
			public void onResponse(byte[] response) {
				ByteArrayInputStream mStream = null;
				int fileSize = 0;
				if (mRequestMethod == Request.Method.GET) {
					try {
						if (response != null) {
							String httpResp = null;
							// parseNetworkResponse saved these headers on the request before this
							// listener runs.
							Map<String, String> responseMap = mVolleyRequest.getResponseHeaders();
							Log.i(LOG_TAG, "DL response.length : " + response.length);
							if(responseMap != null && !responseMap.isEmpty()){
								Iterator<String> keys = responseMap.keySet().iterator();
								while( keys.hasNext() ){
									String key = keys.next();
									Log.i(LOG_TAG, "response.headers: " + key + "=" + responseMap.get(key));
									if(key.equals(XTRA4_AMZ_META_DL))
										httpResp = XTRA4_AMZ_META_DL+"=" + responseMap.get(key);
								}
							}
							Log.i(LOG_TAG, "httpResp: " + httpResp);
							// The length picks one of three outcomes: 1 to 1048575 bytes is
							// stored, 0 is reported as MALFORMED_URL_STATUS, and anything larger
							// is EXCEED_MAXSIZE_STATUS. For example, a 2000000-byte body produces
							// the size-limit status with size 0.
							if(response.length>0 && response.length < MAX_DL_SIZE){
								mStream = new ByteArrayInputStream(response);
								File file = null;
								Log.d(LOG_TAG, "clientID: " + mClientID + " / requestSender: " + mReqSender);
								// Sender 0 stores files under a per-client download directory.
								// Other senders use a flat download file named only by the file
								// name.
								if(mReqSender == 0){
									File curClidDir = Dropbox.getInstance().getClientDownloadDirectory(mClientID);
                                    Log.d(LOG_TAG,"curClidDir: " + curClidDir.getAbsolutePath());
                                    // The directory is registered with Collector only when it did
                                    // not exist and the native call reports that it created it.
                                    if (!curClidDir.exists()
                                            && DMEFacade.createDirPathToSystemDropboxNative(curClidDir.getAbsolutePath())) {
                                        Collector.UpdateVendorDropbox(mClientID, curClidDir.getAbsolutePath(), true);
                                    }
                                    file = Dropbox.getInstance().getClientDownloadFile(mClientID, mFilename);
								}else{
									file = Dropbox.getInstance().getClientDownloadFile(mFilename);
								}
								// For non-native collectors, the bytes are written at
								// downloadPath/clientID/filename, a path built here rather than
								// taken from the file chosen above. Native collectors are written
								// to that file's path. Only the native branch sets fileSize, so
								// other collectors report size 0.
								if (!Collector.isNativeCollector(mClientID)) {
                                    DMEFileService.createFileToSystemDropboxNative(Dropbox.getInstance().getDownloadPath() + "/" + mClientID + "/" + mFilename, response, response.length);
                                    Log.d(LOG_TAG, "real fileSize : " + fileSize);
                                } else {
                                    fileSize = response.length;
                                    DMEFacade.WriteDataToVendorDropboxNative(
                                            file.getAbsolutePath(),
                                            response,
                                            response.length,true);
                                }
								// Success reports the raw HTTP status saved in
								// parseNetworkResponse, not a generated status.
								mQDMATransferRequestCB.resultCBMethod(mVolleyRequest.getTag(), mVolleyRequest.getStatusCode(), fileSize, httpResp);
							}else if(response.length <= 0){
								Log.w(LOG_TAG, "DL response.length :" + response.length + " wrong");
								QDMATransferStatusCode mTransferStatusCode = QDMATransferStatusCode.getmInstance();
								int statusCode = mTransferStatusCode.generatedStatus(QDMATransferStatusCode.ClientOriginated, QDMATransferStatusCode.DL_TYPE, NetworkStat.getActiveNetwork(mContext), MALFORMED_URL_STATUS);
								mQDMATransferRequestCB.resultCBMethod(mVolleyRequest.getTag(), statusCode, 0, httpResp);
							}else{  //when file too large
								QDMATransferStatusCode mTransferStatusCode = QDMATransferStatusCode.getmInstance();
								int statusCode = mTransferStatusCode.generatedStatus(QDMATransferStatusCode.ClientOriginated, QDMATransferStatusCode.DL_TYPE, NetworkStat.getActiveNetwork(mContext), EXCEED_MAXSIZE_STATUS);
								mQDMATransferRequestCB.resultCBMethod(mVolleyRequest.getTag(), statusCode, 0, httpResp);
							}

						} else {
							// A null body reports the request's stored status unchanged, with size
							// 0.
							Log.e(LOG_TAG, "Volley-download task finished error result : " + mVolleyRequest.getStatusCode());
							mQDMATransferRequestCB.resultCBMethod(mVolleyRequest.getTag(), mVolleyRequest.getStatusCode(), 0, null);
						}
					} catch (Exception e) {
						Log.e(LOG_TAG, "UNABLE TO DOWNLOAD FILE");
						Log.e(LOG_TAG, "response exception : " + e);
						e.printStackTrace();
						// Any exception while storing becomes a client-originated
						// VOLLEY_EXCEPTION_STATUS, with size 0 and no header text.
						QDMATransferStatusCode mTransferStatusCode = QDMATransferStatusCode.getmInstance();
						int statusCode = mTransferStatusCode.generatedStatus(QDMATransferStatusCode.ClientOriginated, QDMATransferStatusCode.DL_TYPE, NetworkStat.getActiveNetwork(mContext), VOLLEY_EXCEPTION_STATUS);

						mQDMATransferRequestCB.resultCBMethod(mVolleyRequest.getTag(), statusCode, 0, null);
					
					}
				} else if (mRequestMethod == Request.Method.POST) {
					mQDMATransferRequestCB.resultCBMethod(mVolleyRequest.getTag(), mVolleyRequest.getStatusCode(), 0, null);	
				} else if (mRequestMethod == Request.Method.PUT){
					mQDMATransferRequestCB.resultCBMethod(mVolleyRequest.getTag(), mVolleyRequest.getStatusCode(), 0, mFilename);
				} else {
					// Methods other than GET, POST or PUT end up here.
					Log.e(LOG_TAG, "enter VolleyReqSuccessListener()- Unknown Method");
					QDMATransferStatusCode mTransferStatusCode = QDMATransferStatusCode.getmInstance();
					int statusCode = mTransferStatusCode.generatedStatus(QDMATransferStatusCode.ClientOriginated, QDMATransferStatusCode.DL_TYPE, NetworkStat.getActiveNetwork(mContext), UNKNOWN_METHOD_STATUS);
					mQDMATransferRequestCB.resultCBMethod(mVolleyRequest.getTag(), statusCode, 0, null);
			    }
			}
		};
	}

	/**
	 * Error callback. With an HTTP response, the server's status becomes the code and the
	 * originator digit is server. Without one, the Volley error class picks a local code and the
	 * originator stays client. Either way, generatedStatus encodes the result, which is reported
	 * with size 0.
	 */
	private Response.ErrorListener QDMAVolleyReqErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				String httpResp = null;
				int code = 0;
				int originator = QDMATransferStatusCode.ClientOriginated;
				NetworkResponse response = error.networkResponse;
				if (response != null) {//server ERROR response to client
					Log.d(LOG_TAG, "networkResponse status : " + response.statusCode);
					code = response.statusCode;
					Map<String, String> responseMap = response.headers;
					if(!responseMap.isEmpty()){
						Iterator<String> keys = responseMap.keySet().iterator();
						while( keys.hasNext() ){
							String key = keys.next();
							Log.d(LOG_TAG, "response.headers: " + key + "=" + responseMap.get(key));
							if(key.equals(XTRA4_AMZ_META_DL))
								httpResp = XTRA4_AMZ_META_DL+"=" + responseMap.get(key);
						}
					}
					originator = QDMATransferStatusCode.ServerOriginated;
				} else {        //Volley custom exception-no network response
					try {
						// Test order matters here: NoConnectionError is a subclass of
						// NetworkError, so it must be matched before the NetworkError branch.
						if (error instanceof TimeoutError) {
							Log.e(LOG_TAG, "VolleyReqErrorListener - TimeoutError");
							code = TIME_OUT_STATUS;
						} else if (error instanceof NoConnectionError) {//Static class->NoConnectionError extends NetworkError
							Log.e(LOG_TAG, "VolleyReqErrorListener - NoConnectionError");
							if(error.getCause() != null){
								Log.e(LOG_TAG, "NoConnectionError reason : " + error.getCause().toString());
								// The cause decides the code. SSLHandshakeException is itself an
								// IOException, so it is tested before the IOException branch.
								// Causes whose text contains the quoted messages are matched
								// whatever their class.
								if(error.getCause() instanceof UnknownHostException) {
									Log.e(LOG_TAG, "VolleyReqErrorListener - UnknownHostException");
									code = MALFORMED_URL_STATUS;
								}else if (error.getCause() instanceof SSLHandshakeException||
										(error.getCause().toString().contains("Chain validation failed")) ) {
									Log.e(LOG_TAG, "VolleyReqErrorListener - SSLHandshakeException");
									code = OCSP_ERROR_STATUS;
								}else if (error.getCause() instanceof IOException || (error.getCause().toString().contains("unexpected end of stream"))) {
									Log.e(LOG_TAG, "VolleyReqErrorListener - IOException");
									code = TCP_FIN_STATUS;
								} else if(error.getCause() instanceof SSLException) {
									Log.e(LOG_TAG, "VolleyReqErrorListener - SSLException");
                                    code = SSL_EXCEPTION_STATUS;
                                } else {
									Log.e(LOG_TAG, "VolleyReqErrorListener - NoConnectionError - unknown");
									code = NO_CONNECTION_STATUS;
								}
							}else{
								Log.e(LOG_TAG, "VolleyReqErrorListener - NoConnectionError - unknown");
								code = NO_CONNECTION_STATUS;
							}
						} else if (error instanceof AuthFailureError) {//ServerAuthError
							Log.e(LOG_TAG, "VolleyReqErrorListener - AuthFailureError");
							code = NETWORK_ERROR_STATUS;
						} else if (error instanceof NetworkError) {//Network error
							Log.e(LOG_TAG, "VolleyReqErrorListener - NetworkError");
							code = NETWORK_ERROR_STATUS;
						} else if (error instanceof ServerError) {//500
							Log.e(LOG_TAG, "VolleyReqErrorListener - ServerError");
							code = SERVER_ERROR_STATUS;
						} else if (error instanceof ParseError) {//422
							Log.e(LOG_TAG, "VolleyReqErrorListener - ParseError");
							code = PARSE_ERROR_STATUS;
						} else {
							//use TIME_OUT_STATUS as undefined
							code = UNDEFINED_ERROR_STATUS;
						}
					} catch (Exception e) {
						// If inspecting the error throws, the code falls back to
						// NO_CONNECTION_STATUS.
						Log.e(LOG_TAG, "VolleyReqErrorListener - exception: " + e.toString());
						code = NO_CONNECTION_STATUS;
					}
				}
				QDMATransferStatusCode mTransferStatusCode = QDMATransferStatusCode.getmInstance();
				// Example: a server 404 during session type 11 gives 404*10000 + 2*1000 + 2*100 +
				// 2*10 = 4042220, plus the network digit.
				int statusCode = mTransferStatusCode.generatedStatus(originator, QDMATransferStatusCode.DL_TYPE, NetworkStat.getActiveNetwork(mContext), code);
				Log.d(LOG_TAG, "VolleyReqErrorListener - statusCode :" + statusCode);
				mQDMATransferRequestCB.resultCBMethod(mVolleyRequest.getTag(), statusCode, 0, httpResp);
			}
		};
	}
}
