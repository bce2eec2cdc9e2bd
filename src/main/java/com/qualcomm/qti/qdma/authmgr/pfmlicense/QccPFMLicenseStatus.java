/*
 * Callbacks receiving license install, license buffer check and Mink socket connection results.
 */
package com.qualcomm.qti.qdma.authmgr.pfmlicense;

public interface QccPFMLicenseStatus {

    void onInstallLicense(byte[] data, boolean result);

    void onCheckLicenseBuffer(byte[] data, boolean result);

    void onMinkSocketConnection(boolean result);
}
