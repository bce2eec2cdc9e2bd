package com.qualcomm.qti.qdma.constants;

/**
 * Contain constants used by file transfer engine.
 * 
 */
public class QDMAFileTransferContants {
    /**
     * Start Transfer Job event id, absorb by QDMAFileDownloadManager
     */
    public static final int QDMA_EVENT_CALL_START_FILES_DOWNLOAD = 701;

    /**
     * Start Transfer Job event id, absorb by QDMAJobManager
     */
    public static final int QDMA_EVENT_CALL_START_FILES_UPLOAD = 702;
    
    /**
     * File Download result event id, usually sent to DME controller
     */
    public static final int QDMA_EVENT_CALL_START_FILES_DOWNLOAD_RESULT = 703;
    /**
     * File Upload result event id, usually sent to DME controller
     */
    public static final int QDMA_EVENT_CALL_START_FILES_UPLOAD_RESULT = 704;
    /**
     * File Download Downloading interrupted event id, usually sent to QDMAFileDownloadManager
     */
    public static final int QDMA_EVENT_DOWNLOAD_INTERRUPTED = 705;
    /**
     * Connection type
     */
    public static final String QDMA_META_ELMENT_CONNECTION_TYPE = "connType";
    /**
     * Connection timer
     */
    public static final String QDMA_META_ELMENT_CONNECTION_TIMER = "connTimer";
    /**
     * DME & DM-Client common key field element
     */
    public static final String QDMA_META_ELMENT_KEY = "key";

    /**
     * Version field element of the doc
     */
    public static final String QDMA_META_ELMENT_VERSION = "version";

    /**
     * Client ID field element
     */
    public static final String QDMA_META_ELMENT_CLIENT_ID = "clientID";
    /**
     * why current request to DM server is issued
     */
    public static final String QDMA_META_ELMENT_REQTYPE = "requestType";
    /**
     * indicate which module sends the request triggered by what type
     */
    public static final String QDMA_META_ELMENT_REQSENDER = "requestSender";
    /**
     * Timer that controls event triggered by request timing or periodic interval timing
     */
    public static final String QDMA_META_ELMENT_REQUEST_TIMER = "requestTimer";
    /**
     * Periodic interval timer
     */
    public static final String QDMA_META_ELMENT_PERIODICINTERVAL = "periodicInterval";
    /**
     * Item field element
     */
    public static final String QDMA_META_ELMENT_CREATION_TIME = "createTime";

    /**
     * Item field element
     */
    public static final String QDMA_META_ELMENT_TIMESTAMP = "timestamp";

    /**
     * Item field element
     */
    public static final String QDMA_META_ELMENT_NAME = "name";

    /**
     * Optional item field element
     */
    public static final String QDMA_META_ELMENT_TRANSACTIONID = "transactionID";

    /**
     * Version field element
     */
    public static final String QDMA_META_ELMENT_REQ_VERSION = "clientVersion";

    /**
     * Delivery data for reporting to DME or DMSilent
     */
    public static final String QDMA_DELIVERY_STATUS_DATA = "DELIVERY_STATUS_DATA";
    /**
     * Delivery file name in URI for downloading
     */
    public static final String QDMA_DOWNLOAD_URL = "dlUrl";

    /**
     * Delivery file name in URI for uploading
     */
    public static final String QDMA_UPLOAD_URL = "upUrl";

    /**
     * File delivery status node name
     */
    public static final String QDMA_FILE_NODE_STATUS = "/Status";
    /**
     * File delivery key node name
     */
    public static final String QDMA_FILE_NODE_KEY = "/K";

    /**
     * <Node> name
     */
    public static final String QDMA_FILE_NODE_FILENAME = "/N";
    /**
     * DM Client SDK File delivery version node name
     */
    public static final String QDMA_FILE_NODE_VERSION = "/V";
    /**
     * File delivery root node prefix for downloading
     */
    public static final String QDMA_FILE_DL_NODE_ROOT_PREFIX = "./Qcc/File/D/";
    /**
     * File delivery root node for downloading
     */
    public static final String QDMA_TRANSFER_EXEC_DOWNLOAD_STR = "./Qcc/File/D";
    
    /**
     * File delivery root node prefix for uploading
     */
    public static final String QDMA_FILE_UP_NODE_ROOT_PREFIX = "./Qcc/File/U/";

    /**
     * File delivery root node for uploading
     */
    public static final String QDMA_TRANSFER_EXEC_UPLOAD_STR = "./Qcc/File/U";
    
    /**
     * Upload attribute name for the file
     */
    public static final String QDMA_UPLOAD_ATTR_NAME_FILEUPLOAD = "fileContent[]";
    /**
     * Wifi download status under this value for downloading
     */
    public static final String CCP_CONNECT_ALL_WIFI = "3";

    /**
     * WWAN download status under this value for downloading
     */
    public static final String CCP_CONNECT_ALL_WWAN = "4";

    /**
     * Wait WWAN
     */
    public static final int CCP_WAIT_TYPE_WWAN = 0;

    /**
     * Wait WiFi
     */
    public static final int CCP_WAIT_TYPE_WIFI = 1;

    /**
     * Poll WiFi and WWAN
     */
    public static final int CCP_WAIT_TYPE_ALL = 2;

    /**
     * Timer tag
     */
    public static final String SHARED_PREFS_CCP_TIMER_ON = "ccp_timer_on";
    /**
     * Time tag
     */
    public static final String SHARED_PREFS_CCP_TIME = "ccp_time";

    /**
     * Wait type tag
     */
    public static final String SHARED_PREFS_CCP_WAITTYPE = "ccp_wait_type";

    /**
     * Target Time tag
     */
    public static final String SHARED_PREFS_CCP_TIME_TARGET = "ccp_time_target";

    /**
     * SharedPreferences store CCP connection type info using following key
     */
    public static final String SHARED_PREFS_CCP = "prefs_ccp";

    /**
     * DM server has no newer tree to respond to the current status report in DM SDK client
     */
    public static final int STATUS_SEVER_NO_NEWER_FAILED = 434;
    /**
     * Client failed for any reason
     */
    public static final int STATUS_CLIENT_ANYREASON_FAILED = 409;
    /**
     * Request timeout
     */
    public static final int STATUS_REQUEST_TIMEOUT = 407;
    /**
     * not able to establish socket connection 500 INTERNAL SERVER ERROR
     */
    public static final int STATUS_CONNECTION_SOCKET_FAILED = 500;
    /**
     * EOCA state reports wifi EoCA for use case where WiFi is only allowed
     */
    public static final int STATUS_CC_EOCA_WIFI = 451;
    /**
     * EOCA state reports non-wifi EoCA for use case where DATA is only allowed
     */
    public static final int STATUS_CC_EOCA_DATA = 452;

    /**
     * EOCA state reports EACF
     */
    public static final int STATUS_CC_EACF = 453;

    /**
     * File exists locally which has the same file name on server side
     */
    public static final int STATUS_CLIENT_FILE_EXIST_ERR = 454;

    /**
     * Temporary dalvik oom error
     */
    public static final int STATUS_TEMPORARY_DALVIK_OOM = 456;

    /**
     * Exceed max upload file size
     */
    public static final int STATUS_EXCEED_MAX_UPLOAD_FILE_SIZE = 457;

    /**
     * Connection breaks due to bad speed
     */
    public static final int STATUS_BAD_SPEED = 458;

    /**
     * Multipart bodies end every header and boundary line with CR LF, not a bare LF. Two in a row
     * form the blank line that separates a part's headers from its content.
     */
    public static final String LINE_FEED = "\r\n";
    /**
     * Goes before the boundary to open each part, and also after it to close the body. With
     * boundary B, "--B" starts a part and "--B--" ends the body.
     */
    public static final String TWOHYPHENS = "--";
    public static final String HYPHEN = "-";
    public static final String COLON = ":";
    /**
     * The same boundary text must follow "boundary=" in the header and "--" in the body. The
     * receiver splits the body wherever this text appears, so it must not occur inside any part's
     * content.
     */
    public static final String BOUNDARY = "****QDMA_Boundary - ";
    /**
     * This is the Content-Type header value, and the boundary is appended right after "=" without
     * the leading "--". The header carries "B", while the body lines carry "--B".
     */
    public static final String MULTIPART_BOUNDARY = "multipart/form-data; boundary=";
    /**
     * Opens the quoted field name, which BACK_SPLASH closes. For example, this + "fileContent[]" +
     * BACK_SPLASH gives Content-Disposition: form-data; name="fileContent[]".
     */
    public static final String MULTIPART_DISP_FORM_NAME = "Content-Disposition: form-data; name=\"";
    public static final String MULTIPART_FILEDESC = "FileDescriptor";
    /**
     * Holds a double quote. It closes the value that MULTIPART_DISP_FORM_NAME opens, so swapping
     * it breaks the quoting of every field name.
     */
    public static final String BACK_SPLASH = "\"";
    public static final String FORWARD_SPLASH = "/";
    
    /**
     * Holds only the header name. A colon separates it from its value, such as TYPE_OCTET_STREAM.
     */
    public static final String CONTENT_TYPE = "Content-Type";
    /**
     * A generic binary type, so the receiver takes the file part as raw bytes and does not
     * interpret or convert them.
     */
    public static final String TYPE_OCTET_STREAM = "application/octet-stream";
    
    /**
     * USER_AGENT Header field
     */
    public static final String USER_AGENT = "User-Agent";
    
    /*Global shared prefs */
    public static final String SHARED_PREFS_DL_NAME = "prefs_dl";
    /*Download begin key*/
    public static final String DL_PREFS_KEY_BEGIN = "dl_begin";

    /** serialVersionUID for QDMAFileElementsStore */
    public static final long serialVersionUIDForQDMAFileElementsStoreResID = "*$0com.qualcomm.qti.qdma.util.QDMAFileElementsStore0*"
            .hashCode();
    /** serialVersionUID for QDMAFileElementsStoreUp */
    public static final long serialVersionUIDForQDMAFileElementsStoreUpResID = "*$0com.qualcomm.qti.qdma.util.QDMAFileElementsStoreUp0*"
            .hashCode();
    /* serialVersionUID for QDMATransferDownload */
    public static final long serialVersionUIDForQdmaDownloadResID = "*$0com.qualcomm.qti.qdma.transfer.QDMATransferDownload0$*"
            .hashCode();
    /* serialVersionUID for QDMAJobManager */
    public static final long serialVersionUIDForQDMAJobManagerID = "*$0com.qualcomm.qti.qdma.job.QDMAJobManager0*"
            .hashCode();
}
