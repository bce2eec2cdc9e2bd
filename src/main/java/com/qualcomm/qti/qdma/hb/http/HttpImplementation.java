/*
 * Runs one HTTP exchange at a time through a shared singleton that keeps request and response
 * state between calls. The expected order is getInstance and then ipth_HALHttpInitialize, which
 * creates the header map the later calls use. The setters for timeouts, method, headers and body
 * follow, then ipth_HALHttpSendRequest, then the status, body and header getters.
 * ipth_HALHttpTerminate comes last: it releases the connection and drops the singleton. Cookies
 * are attached before sending and saved from each response that arrives. Results are the engine's
 * error codes or, for a non-2xx reply, the HTTP status itself.
 */
package com.qualcomm.qti.qdma.hb.http;

import static com.qualcomm.qti.qdma.dme.DMEConstants.IPTH_ERR;
import static com.qualcomm.qti.qdma.dme.DMEConstants.IPTH_ERR_IO_CONNECTION_REFUSED;
import static com.qualcomm.qti.qdma.dme.DMEConstants.IPTH_ERR_IO_TIMEOUT;
import static com.qualcomm.qti.qdma.dme.DMEConstants.IPTH_OK;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationManager;
import com.qualcomm.qti.qdma.util.NetworkStat;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpImplementation implements IHttpInterface {

    private final static String LOG_TAG = "HttpImplementation";
    /**
     * Reset to null by ipth_HALHttpTerminate, so a later getInstance builds a new object with
     * default method and timeouts.
     */
    private static HttpImplementation httpInstance = null;

    /*****************************************************************************************/
    /*                   private section                                      */
    /*****************************************************************************************/
    private HttpURLConnection httpConnection = null;
    /**
     * Private copy of the body; it must be set before a non-GET send. Otherwise the null array
     * fails inside the send and is reported as IPTH_ERR.
     */
    private byte [] httpRequestData = null;
    private int httpResponseStatusCode;
    /**
     * Opened only for a 2xx reply; ipth_HALHttpGetResponseBody reports a null stream as an error
     * byte.
     */
    private InputStream httpResponseStream = null;
    private int responseStreamOffset;
    private Map<String, String> httpRequestHeaderMap;

    private ipth_HALHttpVersion httpVersion = ipth_HALHttpVersion.IPTH_HTTP_VERSION_11;
    private ipth_HALHttpMethod httpMethod = ipth_HALHttpMethod.IPTH_HTTP_METHOD_POST;
    /**
     * Passed to HttpURLConnection in milliseconds, where 0 means wait without limit.
     */
    private int connTimeout = 0;
    private int sendTimeout = 0;
    private int recvTimeout = 0;

    /*****************************************************************************************
    *   synchronized Instance of Implementation must be returned
    *****************************************************************************************/
    public static synchronized HttpImplementation getInstance()
    {
        // Lazy creation under the class lock, so concurrent first callers get the same object.
        if (httpInstance == null) {
            httpInstance = new HttpImplementation();
        }
        return httpInstance;
    }

    /*****************************************************************************************
    *                                   ipth_HALHttpInitialize
    *****************************************************************************************/
    @Override
    public int ipth_HALHttpInitialize(String ProxyAdr)
    {
        // A new map replaces any earlier headers. SetRequestHeader, SendRequest and Terminate all
        // use it, so this call must come before them.
        httpRequestHeaderMap = new HashMap<String, String>();
        if(null == ProxyAdr || ProxyAdr.length() <= 0){
            Log.i(LOG_TAG, "ipth_HALHttpInitialize");
        }
        return 0;
    }

    /*****************************************************************************************
    *                                   ipth_HALHttpSetTimeout
    *****************************************************************************************/
    @Override
    public int ipth_HALHttpSetTimeout(int connTimeoutValue, int sendTimeoutValue, int recvTimeoutValue)
    {
        Log.i(LOG_TAG, "ipth_HALHttpSetTimeout " + connTimeoutValue + " " + sendTimeoutValue + " " + recvTimeoutValue);
        connTimeout = connTimeoutValue;
        sendTimeout = sendTimeoutValue;
        recvTimeout = recvTimeoutValue;
        return 0;
    }

    /*****************************************************************************************
    *                                   ipth_HALHttpSetVersion
    *****************************************************************************************/
    @Override
    public int ipth_HALHttpSetVersion(ipth_HALHttpVersion httpVersionValue)
    {
        httpVersion = httpVersionValue;
        return 0;
    }

    /*****************************************************************************************
    *                                   ipth_HALHttpSetMethod
    *****************************************************************************************/
    @Override
    public int ipth_HALHttpSetMethod(ipth_HALHttpMethod httpMethodValue)
    {
        httpMethod = httpMethodValue;
        return 0;
    }

    /*****************************************************************************************
    *                                   ipth_HALHttpSetRequestHeader
    *****************************************************************************************/
    @Override
    public int ipth_HALHttpSetRequestHeader(String key, String value)
    {
        httpRequestHeaderMap.put(key, value);
        return 0;
    }

    /*****************************************************************************************
    *                                   ipth_HALHttpSetRequestBody
    *****************************************************************************************/
    @Override
    public int ipth_HALHttpSetRequestBody(byte[] value)
        throws UnsupportedEncodingException
    {
        // Cloned so later changes to the caller's array do not alter the body; a null argument
        // throws NullPointerException.
        httpRequestData = value.clone();
        return 0;
    }

    /*****************************************************************************************
    *                                   ipth_HALHttpSendRequest
    *****************************************************************************************/
    @Override
    public int ipth_HALHttpSendRequest(String url)
    {

        int statusCode = IPTH_OK;
        int bufDataSize;

        // While roaming data is unavailable, the request is refused at once unless Wi-Fi is
        // available, and no connection is opened.
        if (NetworkStat.isRoamingDataUnAvailable() && !NetworkStat.isWifiNetworkAvail(ApplicationManager.getContext())) {
            Log.w(LOG_TAG, "ipth_HALHttpSendRequest: "
                    + "Device is in roaming and data unavailable date so don't send any request.");
            return IPTH_ERR_IO_CONNECTION_REFUSED;
        }

        QDMACookieManager cm = QDMACookieManager.getInstance();

        try{
            URL reqUrl = new URL(url);
            httpConnection = (HttpURLConnection)reqUrl.openConnection();
            httpConnection.setReadTimeout(recvTimeout);
            httpConnection.setConnectTimeout(connTimeout);

            if(httpMethod == ipth_HALHttpMethod.IPTH_HTTP_METHOD_POST)
                httpConnection.setRequestMethod("POST");
            else if(httpMethod == ipth_HALHttpMethod.IPTH_HTTP_METHOD_GET)
                httpConnection.setRequestMethod("GET");

            // add request header
            httpConnection.setDoInput(true);//default true
            // Output must be enabled before getOutputStream can be used, so it is on for every
            // method except GET.
            httpConnection.setDoOutput(httpMethod != ipth_HALHttpMethod.IPTH_HTTP_METHOD_GET);//default false
            for (Map.Entry<String, String> elem : httpRequestHeaderMap.entrySet()) {
                httpConnection.setRequestProperty(elem.getKey(), elem.getValue());
            }
            // The stored cookie is applied after the caller's headers, so it replaces any Cookie
            // header set through ipth_HALHttpSetRequestHeader.
            cm.QDMASetCookieTo(httpConnection);

            // Send request body (GET sends none)
            if (httpMethod != ipth_HALHttpMethod.IPTH_HTTP_METHOD_GET) {
                // Opening the output stream connects to the server, so connection failures surface
                // here and are mapped in the catch below.
                DataOutputStream httpRequestOutStream = new DataOutputStream(httpConnection.getOutputStream());

                bufDataSize = httpRequestData.length;

                httpRequestOutStream.write(httpRequestData, 0, bufDataSize);
                httpRequestOutStream.flush();
                httpRequestOutStream.close();
            }
        }catch(Exception ex){
            Log.w(LOG_TAG, "HttpSendRequest failed: " + ex.toString());
            // Failures are classified by searching the exception's text, message included.
            // Connection failures give IPTH_ERR_IO_CONNECTION_REFUSED, timeouts give
            // IPTH_ERR_IO_TIMEOUT, and anything else gives IPTH_ERR. Example:
            // "java.net.SocketTimeoutException: connect timed out" misses the first group and
            // returns IPTH_ERR_IO_TIMEOUT. A NullPointerException from a missing body matches
            // nothing and reaches the last branch.
            if(ex.toString().contains("UnknownHostException") || ex.toString().contains("ConnectException") ||
                ex.toString().contains("BindException") || ex.toString().contains("NoRouteToHostException") ||
                ex.toString().contains("PortUnreachableException") || ex.toString().contains("HttpHostConnectException") ||
                ex.toString().contains("Network unreachable"))
                return IPTH_ERR_IO_CONNECTION_REFUSED;
            else if (ex.toString().contains("ConnectTimeoutException") || ex.toString().contains("SocketTimeoutException"))
                return IPTH_ERR_IO_TIMEOUT;
            else if(ex.toString().contains("NoHttpResponseException") || ex.toString().contains("InterruptedIOException"))
                return IPTH_ERR;
            else if(ex.toString().contains("SocketException") || ex.toString().contains("IOException"))
                return IPTH_ERR;
            else{
                ex.printStackTrace();
                return IPTH_ERR;
            }
        }

        try
        {
            // Cookies are saved before the status is checked, so Set-Cookie headers from error
            // replies are kept too.
            cm.QDMAStoreCookies(httpConnection);
            httpResponseStatusCode = httpConnection.getResponseCode();
            // Accepts 200 through 299 (HTTP_MULT_CHOICE is 300). Any other code, e.g. 404, becomes
            // the method's result, so callers must tell HTTP codes from the engine's small error
            // codes.
            if ((httpResponseStatusCode >= HttpURLConnection.HTTP_OK)
                    && (httpResponseStatusCode <= HttpURLConnection.HTTP_MULT_CHOICE -1)) {
                httpResponseStream = httpConnection.getInputStream();
                if(null == httpResponseStream) {
                    Log.e(LOG_TAG, "ipth_HALHttpSendRequest httpResponseStream is null");
                    return IPTH_ERR;
                }
            } else {
                /* error from server */
                Log.e(LOG_TAG, "ipth_HALHttpSendRequest httpResponseStatusCode error :" + httpResponseStatusCode);
                InputStream httpResponseError;
                httpResponseError = httpConnection.getErrorStream();
                if(null != httpResponseError){
                    Log.e(LOG_TAG, "ipth_HALHttpSendRequest httpResponseError :" + httpResponseError.toString());
                }
                return httpResponseStatusCode;
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
            if(ex.toString().contains("NoHttpResponseException") || ex.toString().contains("InterruptedIOException"))
                return IPTH_ERR;
            else if(ex.toString().contains("SocketException") || ex.toString().contains("IOException"))
                return IPTH_ERR;
            else
                return IPTH_ERR;
        }
        // IPTH_OK (0) means a 2xx response stream is ready for reading.
        return statusCode;
    }


    /**
     * Returns up to size body bytes behind a status byte 0. Example with size 10: a 4-byte body
     * gives {0, b0..b3}. A body of 10 or more bytes gives the full 11-byte array holding the first
     * 10. An empty body gives null. A missing stream or a read failure gives
     * {IPTH_ERR_IO_CONNECTION_REFUSED}. Each call continues from the stream's current position.
     */
    @Override
    public byte [] ipth_HALHttpGetResponseBody(int size) {
        int buffSize = size + 1; // return back with ipth_error
        byte[] tmp_byte_array = null, response_body = null;
        int tmp_read = 0, offset = 0;

        try{
            response_body = new byte[buffSize];
            response_body[0] = 0;
            responseStreamOffset = 0;

            if(null == httpResponseStream)
            {
                Log.e(LOG_TAG, "ipth_HALHttpGetResponseBody httpResponseStream is null");
                tmp_byte_array = new byte[1];
                tmp_byte_array[0] = IPTH_ERR_IO_CONNECTION_REFUSED;
                return tmp_byte_array;
            }

            offset = 1;
            // Reads fill the slots after byte 0. Once the buffer is full the requested length is 0
            // and read returns 0, ending the loop just as end of stream (-1) does.
            while((tmp_read = httpResponseStream.read(response_body, offset + responseStreamOffset,
                (buffSize - 1) - responseStreamOffset)) > 0) {
                responseStreamOffset += tmp_read;
            }
        }
        catch(Exception ex)
        {
            Log.e(LOG_TAG, "ipth_HALHttpGetResponseBody: " + ex.toString());
            tmp_byte_array = new byte[1];
            tmp_byte_array[0] = IPTH_ERR_IO_CONNECTION_REFUSED;
            return tmp_byte_array;
        }

        if (0 == responseStreamOffset) {
            /* there was nothing to read */
            tmp_byte_array = null;
        } else if (responseStreamOffset == size) {
            /* array was filled */
            tmp_byte_array = response_body;
        } else {
            /* copy the necessary part of bytes */
            try
            {
                tmp_byte_array = new byte[responseStreamOffset + 1];
                // The copy length includes the status byte, hence the +1.
                System.arraycopy(response_body, 0, tmp_byte_array, 0, responseStreamOffset + 1);
            }
            catch(Exception ex)
            {
                Log.e(LOG_TAG, "ipth_HALHttpGetResponseBody: " + ex.toString());
                tmp_byte_array = new byte[1];
                tmp_byte_array[0] = IPTH_ERR_IO_CONNECTION_REFUSED;
                return tmp_byte_array;
            }
        }
        return tmp_byte_array;
    }

    @Override
    public int ipth_HALHttpGetResponseStatusCode() {
        // Holds the code from the latest send that reached the status line. A send that failed
        // earlier leaves the previous value, and a fresh instance returns 0.
        Log.i(LOG_TAG, "ipth_HALHttpGetResponseStatusCode: " + httpResponseStatusCode);
        return httpResponseStatusCode;
    }

    @Override
    public String ipth_HALHttpGetResponseHeaderValue(String key) {
        // Needs a connection opened by ipth_HALHttpSendRequest and not yet cleared by Terminate;
        // otherwise httpConnection is null and this throws. A missing header yields an empty
        // string, not null.
        String getHeader = httpConnection.getHeaderField(key);
        if (getHeader != null) {
            return getHeader;
        } else {
            Log.i(LOG_TAG, "ipth_HALHttpGetResponseHeaderValue: header is empty");
            return new String("");
        }
    }

    @Override
    public int ipth_HALHttpTerminate() {
        Log.i(LOG_TAG, "ipth_HALHttpTerminate");

        try {
            if (httpConnection != null) {
                // If disconnecting or closing throws, IPTH_ERR is returned before the reset below,
                // so the header map and the singleton survive.
                httpConnection.disconnect();
            }
            if (httpResponseStream != null) {
                httpResponseStream.close();
            }
            httpConnection = null;
            httpResponseStream = null;
        } catch (Exception e) {
            e.printStackTrace();
            return IPTH_ERR;
        }

        responseStreamOffset = 0;
        // The map exists only after ipth_HALHttpInitialize; without that call this line throws
        // NullPointerException.
        httpRequestHeaderMap.clear();
        httpRequestHeaderMap = null;
        // The next getInstance builds a new object, so timeouts, method, headers and body must be
        // set again.
        httpInstance = null;

        return 0;
    }

}
