package com.qualcomm.qti.qdma.util;

import android.content.Context;

public class ConfigResourceUtil {

    /**
     * True only when the config string resource is exactly "true".
     */
    public static boolean getBoolean(Context context, int resId) {
        return "true".equals(context.getString(resId));
    }
}
