package com.qualcomm.qti.qdma.constants;

import android.net.Uri;

import com.qualcomm.qti.qdma.authmgr.providers.SMQContract;
import com.qualcomm.qti.qdma.authmgr.providers.SMQSettingsSchema;

/**
 * URIs of the app's own SMQ provider (SMQContentProvider) used by the opt-in/out code.
 */
public final class OptInOutProductConstants {

    // smq_settings table (data_preference, app_status, ...)
    public static final Uri CONTENT_URI = SMQContract.SMQSettingsContract.CONTENT_URI;

    public static final Uri CONTENT_COLLECTORS_URI =
            SMQContract.SMQPfmCollectorsContract.CONTENT_URI;

    public static final Uri CONTENT_PFM_LICENSE_URI = SMQContract.SMQPfmOwnerContract.CONTENT_URI;

    // ISV apps joined with their license; the provider takes the license SN as the selection.
    public static final Uri CONTENT_ISV_APP_JOIN_URI =
            Uri.withAppendedPath(SMQContract.CONTENT_URI, SMQSettingsSchema.LICENSE_APP_JOIN_TBL);

    public static final Uri CONTENT_ISV_APP_URI = SMQContract.SMQPfmIsvAppsContract.CONTENT_URI;
}
