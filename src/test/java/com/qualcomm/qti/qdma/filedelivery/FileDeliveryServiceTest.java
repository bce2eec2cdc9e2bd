package com.qualcomm.qti.qdma.filedelivery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.qualcomm.qti.innodme.util.Log;
import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.dropbox.Dropbox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import dmstub.DmServer;

/** Client apps bind FileDeliveryService and get the results of their transfers. */
public class FileDeliveryServiceTest extends AppTestBase {
    static final String CLIENT = "com.example.fdclient";
    /** The Alog collector, whose dropbox quota (10 MiB in the shipped tree) holds a 6 MiB file. */
    static final int CID = 1501;

    @Test
    public void clientRequestsAreTransferredAndAnsweredThenThrottled() throws Exception {
        // The client app as installed on the device, holding the permission of the result broadcasts.
        PackageInfo client = new PackageInfo();
        client.packageName = CLIENT;
        client.applicationInfo = new ApplicationInfo();
        client.applicationInfo.packageName = CLIENT;
        client.requestedPermissions = new String[] {"com.qualcomm.qti.qdma.permission.QDMA"};
        client.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(client);
        List<Intent> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(FileDeliveryService.INTENT_QDMA_FILE_DOWNLOAD_RESULT_SUCCESSFUL);
        filter.addAction(FileDeliveryService.INTENT_QDMA_FILE_UPLOAD_RESULT_SUCCESSFUL);
        app.createPackageContext(CLIENT, 0).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter, Context.RECEIVER_EXPORTED);

        // The engine knows the server; Wi-Fi is up for the check-in that the start has posted.
        engineAtServer();
        wifi();

        // The client binds with its app id for a download, then again for an upload.
        byte[] content = "config".getBytes();
        DmServer.putFile("cfg.bin", content);
        File up = collectorFile(CID, "up.bin", new byte[6 * 1024 * 1024]);
        long upLength = up.length();
        Intent bind = new Intent().setClassName(app, FileDeliveryService.class.getName()).putExtra("appid", CLIENT);
        FileDeliveryService service = Robolectric.buildService(FileDeliveryService.class, bind).create().get();
        assertTrue(IFileDelivery.Stub.asInterface(service.onBind(bind)).download(CID, "1.0", "cfg.bin", 1, 2, 86400, 3600));
        service.onUnbind(bind);
        assertTrue(IFileDelivery.Stub.asInterface(service.onBind(bind)).upload(CID, 2, 86400, 3600));
        service.onUnbind(bind);
        Dropbox box = Dropbox.getInstance();
        assertTrue(new File(box.getDownloadMetaDirectory(), "1").isFile());
        assertTrue(new File(box.getUploadMetaDirectory(), "1").isFile());

        // The check-in carries both metas; the server orders the download, then the upload.
        String d = "Replace ./Qcc/File/D/1/", u = "Replace ./Qcc/File/U/1/";
        DmServer.queue(d + "C " + CID, d + "V 1.0", d + "K cfg.bin", d + "N cfg.bin", d + "RT 1",
                d + "URL " + DmServer.getFileUrl("cfg.bin"), "Exec ./Qcc/File/D 1 dl");
        DmServer.queue(u + "C " + CID, u + "N up.bin", u + "RT 1",
                u + "URL " + DmServer.getFileUrl("up.bin"), "Exec ./Qcc/File/U 1 ul");
        runUntil(() -> results.size() == 2);

        String checkIn = DmServer.getRequests().get(0);
        assertTrue(checkIn.contains("down/meta/1 key=cfg.bin"));
        assertTrue(checkIn.contains("up/meta/1 name=up.bin"));
        assertArrayEquals(content, Files.readAllBytes(box.getClientDownloadFile("cfg.bin").toPath()));
        assertEquals(upLength, DmServer.getFile("up.bin").length);
        assertFalse(up.exists());
        assertEquals(FileDeliveryService.INTENT_QDMA_FILE_DOWNLOAD_RESULT_SUCCESSFUL, results.get(0).getAction());
        assertEquals(FileDeliveryService.INTENT_QDMA_FILE_UPLOAD_RESULT_SUCCESSFUL, results.get(1).getAction());
        assertEquals(CLIENT, results.get(0).getPackage());
        assertEquals(CLIENT, results.get(1).getPackage());

        // The client's completed transfers now exceed the 6 MiB allowed: its next request is refused.
        assertFalse(IFileDelivery.Stub.asInterface(service.onBind(bind)).download(CID, "1.0", "next.bin", 1, 2, 86400, 3600));
    }

    /** The heap check of an upload request counts each file's size once. */
    @Test
    public void uploadRequestCountsEachFileSizeOnce() throws Exception {
        Field sum = FileDeliveryService.class.getDeclaredField("mUploadSizeSum");
        sum.setAccessible(true);
        long before = (long) sum.get(null);
        File file = collectorFile(CID, "one.bin", new byte[100]);
        Log.updateLogLevel(android.util.Log.DEBUG); // the next app start sets it back

        assertTrue(FileDeliveryService.upload(app, CID, 2, 86400, 3600));

        String checked = "checkSize: " + (before + file.length()) + " ";
        assertTrue(ShadowLog.getLogsForTag("QCC:FileDeliveryService").stream()
                .anyMatch(log -> log.msg.contains(checked)));
    }
}
