package com.qualcomm.qti.qdma.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.dropbox.Dropbox;
import com.qualcomm.qti.qdma.job.QDMAJobService;
import com.qualcomm.qti.qdma.util.CommonFileObserver;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;

import dmstub.Engine;

/** The manifest's Application comes up. */
public class ApplicationManagerTest extends AppTestBase {

    @Test
    public void appComesUp() throws Exception {
        // AppTestBase starts the app without a dropbox: the start has to make its folders.
        File root = Dropbox.getInstance().getRootDirectory();
        for (String dir : new String[] {"down", "up", "conf"}) {
            assertTrue(dir, new File(root, dir).isDirectory());
        }

        // The request observer is on the on-demand request folder down/200.
        Field observerField = QDMAJobService.class.getDeclaredField("mFileObser");
        observerField.setAccessible(true);
        Field path = CommonFileObserver.class.getDeclaredField("mPath");
        path.setAccessible(true);
        assertEquals(Dropbox.getInstance().getClientDownloadDirectory("200").getAbsolutePath(),
                path.get(observerField.get(null)));

        assertNotNull(QDMAJobService.getQDMAJobEventHandler());
        assertEquals("ACTIVE", Engine.getSystemData("QCC_STATUS"));
        // The first check-in: PeriodicCI.start found none done yet and posted main job 9.
        assertTrue(ActiveCareService.getJobMainHandler().hasMessages(9));
    }
}
