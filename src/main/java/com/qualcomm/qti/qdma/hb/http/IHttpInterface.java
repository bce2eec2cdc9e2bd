/*
 * Declares an HTTP client contract. It is set up with a proxy address, timeouts, version, method,
 * request headers and body. It sends a request to a URL, then reads the status code, header values
 * and response body, and terminates.
 */
package com.qualcomm.qti.qdma.hb.http;

import java.io.UnsupportedEncodingException;

/**
 * HTTP transport the native DME drives through devCtl("HTTP", ...). The engine sends the enum
 * names as text, e.g. "IPTH_HTTP_VERSION_11".
 */
public interface IHttpInterface {

    enum ipth_HALHttpVersion {
        IPTH_HTTP_VERSION_11
    }

    enum ipth_HALHttpMethod {
        IPTH_HTTP_METHOD_GET,
        IPTH_HTTP_METHOD_POST
    }

    int ipth_HALHttpInitialize(String ProxyAdr);

    int ipth_HALHttpSetTimeout(int connTimeoutValue, int sendTimeoutValue, int recvTimeoutValue);

    int ipth_HALHttpSetVersion(ipth_HALHttpVersion httpVersionValue);

    int ipth_HALHttpSetMethod(ipth_HALHttpMethod httpMethodValue);

    int ipth_HALHttpSetRequestHeader(String key, String value);

    /**
     * This is the only method that declares UnsupportedEncodingException, so callers of it must
     * handle that exception.
     */
    int ipth_HALHttpSetRequestBody(byte[] value) throws UnsupportedEncodingException;

    int ipth_HALHttpSendRequest(String url);

    byte[] ipth_HALHttpGetResponseBody(int size);

    int ipth_HALHttpGetResponseStatusCode();

    String ipth_HALHttpGetResponseHeaderValue(String key);

    int ipth_HALHttpTerminate();
}
