package com.qualcomm.qti.qdma;

import com.qualcomm.qti.qdma.app.ApplicationManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Starts the manifest's Application as the device does: the vendor property reads "1" before
 * ApplicationManager.onCreate runs.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTestBase {
    protected ApplicationManager app;

    @Before
    public void startApp() {
        ShadowSystemProperties.override("ro.vendor.qti.va_aosp.support", "1");
        app = (ApplicationManager) RuntimeEnvironment.getApplication();
    }
}
