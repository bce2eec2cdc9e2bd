package com.qualcomm.qti.qdma.transfer;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * One Volley queue for all transfer requests, built on the application context. It is built as
 * Volley.newRequestQueue builds it on API 9 and later (HurlStack, cache in cacheDir/volley),
 * without naming the class Volley, whose pre-API-9 branch needs the legacy org.apache.http.
 */
public class QDMATransferVolleyRequestQueue {
    private static QDMATransferVolleyRequestQueue mInstance = null;
    private RequestQueue mRequestQueue;

    private QDMATransferVolleyRequestQueue(Context context) {
        File cacheDir = new File(context.getApplicationContext().getCacheDir(), "volley");
        mRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
        mRequestQueue.start();
    }

    public static synchronized QDMATransferVolleyRequestQueue getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new QDMATransferVolleyRequestQueue(context);
        }
        return mInstance;
    }

    public void addToRequestQueue(Request<?> req) {
        mRequestQueue.add(req);
    }
}
