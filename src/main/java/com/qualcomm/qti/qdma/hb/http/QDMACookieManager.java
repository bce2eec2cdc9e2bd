/*
 * Keeps at most one cookie per host, taken from Set-Cookie response headers and sent back as a
 * Cookie request header to that host. The host-to-cookie map is loaded from PersistentStore when
 * the manager is built. Whenever a response brings a cookie, the whole map is written back under a
 * key derived from the class name. The HTTP layer calls QDMASetCookieTo before sending and
 * QDMAStoreCookies once the response arrives.
 */
package com.qualcomm.qti.qdma.hb.http;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.app.ApplicationException;
import com.qualcomm.qti.qdma.util.PersistentStore;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class QDMACookieManager {
    /*****************************************************************************************
    *                               private section
    *****************************************************************************************/
    private static final String SET_COOKIE_HEADER = "Set-Cookie";
    private static final String COOKIE = "Cookie";
    /**
     * Only the text before the first semicolon is kept: "id=7; Path=/; HttpOnly" is stored as
     * "id=7", and attributes such as path and expiry are dropped.
     */
    private static final String _DELIMITER = ";"; /* yes, a semicolon */
    private static final String LOG_TAG = "CookieManager";
    /**
     * String.hashCode is fixed by the Java specification, so the key stays the same across runs
     * while the class name does. Widening to long keeps the value.
     */
    public static final long serialVersionUIDForQDMACookieManagerResID =
        ("*$0" + QDMACookieManager.class.getCanonicalName() + "0*").hashCode();

    /**
     * Created eagerly, so the persisted cookies load when the class is first used. The constructor
     * is public, and each extra instance loads its own copy of the map.
     */
    private static QDMACookieManager cookieManager = new QDMACookieManager();

    private Map<String, String> cookieStore = null;

    /*****************************************************************************************
    * Constructor
    *****************************************************************************************/
    public QDMACookieManager(){
        // Restore persisted cookies, or start with an empty store
        cookieStore = (Map <String, String>) persistGetCookieData();
        // Falls back to an empty map when nothing is persisted or the lookup failed. The cast
        // above is unchecked, so a stored object that is not a Map throws ClassCastException.
        if(null == cookieStore) {
            cookieStore = new HashMap<String, String>();
        }
    }

    /*****************************************************************************************
    * Instance
    *****************************************************************************************/
    public static QDMACookieManager getInstance(){

        return cookieManager;
    }

    /*****************************************************************************************
    *                               public section
    *****************************************************************************************/

    /*****************************************************************************************
    * Clean-up cookies stored
    *****************************************************************************************/
    public void QDMACleanupCookie(){

        if(null == cookieStore){
            return;
        }

        Log.v(LOG_TAG, "cleanupCookie() has cookie? " + !cookieStore.isEmpty());

        // The persisted entry is removed only when the map had entries.
        if( ! cookieStore.isEmpty() ){
            cookieStore.clear();

            /* Clear cookie data from persistant store */
            persistRemoveCookieData();
        }
    }

    /*****************************************************************************************
    *   storeCookies method stores cookie(s) by each host in the provided connection.
    *****************************************************************************************/
    public void QDMAStoreCookies(URLConnection conn) throws IOException {

        boolean storeNewCookie = false;

        // Cookies are keyed by host alone, so different ports, schemes or paths on one host share
        // one cookie.
        String host = conn.getURL().getHost();
        Log.d(LOG_TAG,"StoreCookies host : "+host);

        // Index 0 is skipped because HttpURLConnection gives the status line there with a null
        // key; the loop stops at the first null key.
        for (int i=1; conn.getHeaderFieldKey(i)!=null;i++) {
            String headerFieldName = conn.getHeaderFieldKey(i);
            if (headerFieldName.equalsIgnoreCase(SET_COOKIE_HEADER)) {
                StringTokenizer st = new StringTokenizer(conn.getHeaderField(i), _DELIMITER);

                // Later Set-Cookie headers overwrite earlier ones for the host, e.g. "a=1" then
                // "b=2" leaves "b=2".
                if(st.hasMoreTokens()) {
                    String tokenCookie = st.nextToken();
                    /* To store the new token in cookie, just add */
                    Log.d(LOG_TAG,"storeCookies cookie received");
                    cookieStore.put(host, tokenCookie);
                }
                // Indicate new cookie was added to cookie-store
                storeNewCookie = true;
            }
        }

        // Remove then add rewrites the whole map under the same key; the flag was set even for an
        // empty header value.
        if(storeNewCookie){
            Log.i(LOG_TAG,"stored new cookies");
            /* Remove old cookie data from persistent store */
            persistRemoveCookieData();

            /* Replace with new cookie data to persistent store */
            persistAddCookieData(cookieStore);
        }
    }

    /*****************************************************************************************
    *   setCookieTo method sets the cookie stored for the host of the provided connection.
    *****************************************************************************************/
    public void QDMASetCookieTo(URLConnection conn) throws IOException {
        URL url = conn.getURL();
        String host = url.getHost();
        String cookieVal = null;

        Log.d(LOG_TAG,"SetCookieTo host : "+host);

        if(!cookieStore.isEmpty() && cookieStore.containsKey(host)){
            cookieVal = cookieStore.get(host);
            try{
                Log.d(LOG_TAG,"cookie set on client req");
                // setRequestProperty throws IllegalStateException once the connection is
                // connected, so this must run before sending. That case is rethrown as an
                // IOException.
                conn.setRequestProperty(COOKIE, cookieVal);
            }
            catch(IllegalStateException e){
                IOException ioe = new IOException("Illegal State! Cookies cannot be set on ");
                throw ioe;
            }
        }
    }


    /*****************************************************************************************
    *                               persist section                                       *
    *****************************************************************************************/
    /* Persist Cookie data       */
    private boolean persistAddCookieData(Object addObj){
            // Each persistence helper logs an ApplicationException and reports false or null
            // instead of throwing.
            boolean ret = true;
            try{
                    PersistentStore.add(serialVersionUIDForQDMACookieManagerResID, addObj );
            }
            catch (ApplicationException e) {
                    Log.e(LOG_TAG, e.toString() );
                    ret = false;
            }

            return ret;
    }
    private boolean persistReplaceCookieData(Object addObj){
            boolean ret = true;
            try{
                    PersistentStore.replace(serialVersionUIDForQDMACookieManagerResID, addObj );
            }
            catch (ApplicationException e) {
                    Log.e(LOG_TAG, e.toString() );
                    ret = false;
            }

            return ret;
    }
    private boolean persistRemoveCookieData(){
            boolean ret = true;
            try {
                    PersistentStore.remove(serialVersionUIDForQDMACookieManagerResID);
            }
            catch (ApplicationException e) {
                    Log.e(LOG_TAG, e.toString() );
                    ret = false;
            }

            return ret;
    }
    private Object persistGetCookieData(){
            Object getResponseObj = null;
            try
            {
                    getResponseObj = PersistentStore.get(serialVersionUIDForQDMACookieManagerResID);
            }
            catch (ApplicationException e) {
                    Log.e(LOG_TAG, e.toString() );
            }
            return getResponseObj;
    }

}
