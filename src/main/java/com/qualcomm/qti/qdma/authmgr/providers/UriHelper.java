/*
 * Maps a provider URI to the table it addresses, using SMQContract.URI_MATCHER.
 */
package com.qualcomm.qti.qdma.authmgr.providers;

import android.net.Uri;

public final class UriHelper {

    /**
     * For example .../IsvAppTbl gives "IsvAppTbl"; the two join paths and unmatched URIs give
     * null, which the provider treats as no table and skips the operation.
     */
    public static String getTableNameFromUri(Uri uri) {

        int uri_matcher = SMQContract.URI_MATCHER.match(uri);
        switch (uri_matcher) {
            case SMQContract.SMQSettingsContract.TABLE_CODE: {
                return SMQSettingsSchema.SMQ_SETTINGS_TBL;
            }
            case SMQContract.SMQPfmOwnerContract.TABLE_CODE: {
                return SMQSettingsSchema.LICENSE_TBL;
            }
            case SMQContract.SMQPfmCollectorsContract.TABLE_CODE: {
                return SMQSettingsSchema.COLLECTORS_TBL;
            }
            case SMQContract.SMQPfmIsvAppsContract.TABLE_CODE: {
                return SMQSettingsSchema.ISVAPP_TBL;
            }
        }
        return null;
    }
}
