/*
 * Volley request whose result is the raw response body bytes. Caller-supplied headers, content
 * type and body override Volley's defaults when they are non-null. parseNetworkResponse saves the
 * response headers and status on the request, so the listeners passed in can read them through
 * getResponseHeaders and getStatusCode when the result is delivered. Caching is turned off for
 * every instance.
 */
package com.qualcomm.qti.qdma.transfer;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.qualcomm.qti.innodme.util.Log;

import java.util.Map;

public class QDMATransferStreamVolleyRequest extends Request<byte[]> {
    private static final String LOG_TAG = "TransferStreamVolleyRequest";
	private Response.Listener<byte[]> mListener;
	private Map<String, String> mHeaders = null;
	private byte[] mDataBody;
	private String mMimeType;
	private Response.ErrorListener mErrorListener;
	public Map<String, String> responseHeaders;
	private int mStatusCode;
	
	public QDMATransferStreamVolleyRequest(int method, String url, 
										  Response.Listener<byte[]> listener, Response.ErrorListener errorListener, 
										  Map<String, String> headers, String mime_type, byte[] data_body) {
		// The error listener goes both to Volley and to a field, which deliverError calls after
		// logging.
		super(method, url, errorListener);
		setShouldCache(false);
		mListener = listener;
		mHeaders = headers;
		mMimeType = mime_type;
		mDataBody = data_body;
		mErrorListener = errorListener;
	}

	@Override
	protected Map<String, String> getParams()
			throws AuthFailureError {
		return super.getParams();
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// A supplied map replaces Volley's default headers entirely rather than adding to them.
		return (mHeaders != null) ? mHeaders : super.getHeaders();
	}
	
	@Override
	public String getBodyContentType() {
		return (mMimeType != null) ? mMimeType : super.getBodyContentType();
	}
	
	@Override
	public byte[] getBody() throws AuthFailureError {
		// With no body given, Volley builds one from getParams, which here returns the base class
		// value.
		return (mDataBody != null) ? mDataBody : super.getBody();
	}

	@Override
	protected void deliverResponse(byte[] response) {
		mListener.onResponse(response);
	}

	@Override
	protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // Volley calls this only for responses it has not turned into errors. When it is not
        // called, the saved headers and status keep their previous values, which are null and 0 on
        // a new request.
        Log.i(LOG_TAG, "enter parseNetworkResponse, response.headers : " + response.headers.toString());
		responseHeaders = response.headers;
		mStatusCode = response.statusCode;
        Log.i(LOG_TAG, "enter parseNetworkResponse, mStatusCode : " + mStatusCode);
		try {
			// parseCacheHeaders builds cache metadata from the headers. Any exception there turns
			// the result into a ParseError, which goes to the error listener.
			return Response.success(response.data,
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			return Response.error(new ParseError(e));
		}
	}
	
	@Override
	public void deliverError(VolleyError error) {
		Log.d("deliverError Error : ", error.toString());
		NetworkResponse mNwRes = error.networkResponse;
		if (mNwRes != null) {
			Log.d("deliverError code", String.valueOf(mNwRes.statusCode));
		}
		mErrorListener.onErrorResponse(error);
	      
	}
	
	public int getStatusCode() {
		return mStatusCode;
	}
	
	public Map<String, String> getResponseHeaders() {
		return responseHeaders;
	}
	
	/**
	 * Valid only after parseNetworkResponse has set the headers; before that the map is null.
	 */
	public String getResponseHeaderbyKey(String key) {
		return responseHeaders.get(key);
	}
	
}
