package com.qualcomm.qti.qdma.authmgr;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.qualcomm.qti.innodme.DMEFacade;
import com.qualcomm.qti.qdma.authmgr.isvInterface.IIsvInterface;
import com.qualcomm.qti.qdma.authmgr.isvInterface.IIsvLicenseData;
import com.qualcomm.qti.qdma.authmgr.providers.SMQContract;
import com.qualcomm.qti.qdma.authmgr.providers.ServiceStatusOpenHelper;
import com.qualcomm.qti.qdma.authmgr.services.IsvService;

import org.robolectric.Robolectric;

/**
 * The device the opt-in, provider and ISV tests run on: the packages whose signing certificates
 * the app looks up, and the provider's tables.
 */
public final class IsvTestDevice {
    public static final String ISV_APP = "com.example.isv";
    public static final String SMQ_UI = "com.qualcomm.qti.smq";
    public static final String QCC = "com.qti.qcc";
    public static final byte[] PLATFORM_CERT = "platform certificate".getBytes();
    public static final byte[] ISV_CERT = "isv certificate".getBytes();

    private IsvTestDevice() {
    }

    /** This app and com.qti.qcc signed with the platform key, the UI app if asked, and the ISV app. */
    public static void installPackages(Context ctx, boolean withUi, byte[] isvCert) {
        install(ctx, ctx.getPackageName(), PLATFORM_CERT);
        install(ctx, QCC, PLATFORM_CERT);
        if (withUi) {
            install(ctx, SMQ_UI, PLATFORM_CERT);
        }
        install(ctx, ISV_APP, isvCert);
    }

    /** IsvService, bound as an ISV app binds it. */
    public static IIsvInterface bindIsvService() {
        return IIsvInterface.Stub.asInterface(
                Robolectric.buildService(IsvService.class).create().get().onBind(new Intent()));
    }

    /** The ISV app's licence for the Cpustats collector. */
    public static IIsvLicenseData licence() {
        byte[] licence = "licence".getBytes();
        return new IIsvLicenseData(ISV_APP, "isv info", "Cpustats", 3, licence, licence.length,
                null, 0);
    }

    /**
     * An empty provider; the ISV app, signed like this one, has sent its Cpustats licence and the
     * engine runs the collector's camp (1503).
     */
    public static void licensedIsvApp(Context ctx) throws RemoteException {
        clearDatabase(ctx);
        installPackages(ctx, true, PLATFORM_CERT);
        bindIsvService().sendLicense(licence());
        DMEFacade.authStartCamp(IsvService.DEFAULT_SN, "1503");
    }

    private static void install(Context ctx, String pkg, byte[] cert) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature(cert)});
        shadowOf(ctx.getPackageManager()).installPackage(info);
    }

    /** The provider's database outlives a test (one helper per process): start each test empty. */
    public static void clearDatabase(Context ctx) {
        ServiceStatusOpenHelper helper = ServiceStatusOpenHelper.getInstance(ctx);
        helper.deleteAllTable(helper.getWritableDatabase());
        helper.getWritableDatabase().delete("smq_settings", null, null);
    }

    /** Rows of a provider table that match the selection. */
    public static int rows(Context ctx, String table, String selection, String... args) {
        Uri uri = Uri.withAppendedPath(SMQContract.CONTENT_URI, table);
        try (Cursor c = ctx.getContentResolver().query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    /** One int column of the collector row with this id, or null without a row. */
    public static Integer collector(Context ctx, int id, String column) {
        Uri uri = Uri.withAppendedPath(SMQContract.CONTENT_URI, "Collectors");
        try (Cursor c = ctx.getContentResolver().query(uri, new String[] {column},
                "collector_id=?", new String[] {String.valueOf(id)}, null)) {
            return c.moveToFirst() ? c.getInt(0) : null;
        }
    }
}
