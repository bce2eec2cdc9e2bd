/*
 * Keeps one Volley RequestQueue per process behind a lazily created static instance. getInstance
 * is synchronized, so concurrent first calls build only one queue, and addToRequestQueue hands
 * each request to that queue.
 */
package com.qualcomm.qti.qdma.transfer;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley queue for all transfer requests, built on the application context.
 */
public class QDMATransferVolleyRequestQueue {
    private static QDMATransferVolleyRequestQueue mInstance = null;
    private RequestQueue mRequestQueue;

    private QDMATransferVolleyRequestQueue(Context context) {
        // Only the application context is kept, since the queue lives as long as the static
        // instance. A context passed on later getInstance calls is ignored.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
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
