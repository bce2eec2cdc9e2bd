/*
 * Drives the provider only through a ContentResolver. A settings row goes through insert, update,
 * query and delete. The provider's call methods turn collectors on, kill them and remove an ISV
 * app, and the results are read back through the join URIs or by counting table rows.
 */
package com.qualcomm.qti.qdma.authmgr.providers;

import static com.qualcomm.qti.qdma.authmgr.IsvTestDevice.PLATFORM_CERT;
import static com.qualcomm.qti.qdma.authmgr.IsvTestDevice.QCC;
import static com.qualcomm.qti.qdma.authmgr.IsvTestDevice.SMQ_UI;
import static com.qualcomm.qti.qdma.authmgr.IsvTestDevice.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.authmgr.IsvTestDevice;
import com.qualcomm.qti.qdma.authmgr.providers.SMQContract.SMQSettingsContract;
import com.qualcomm.qti.qdma.authmgr.services.IsvService;

import org.junit.Before;
import org.junit.Test;

/** The manifest's provider, through a ContentResolver. */
public class SMQContentProviderTest extends AppTestBase {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = app.getContentResolver();
        // The database is emptied before each test, so earlier rows can't spoil the counts, such
        // as the single row expected from each join query.
        IsvTestDevice.clearDatabase(app);
    }

    @Test
    public void settingsRowsAreInsertedQueriedUpdatedAndDeleted() {
        // This one-element array binds the key=? selection in the update, the query and the
        // delete.
        String[] key = {"test_key"};
        ContentValues values = new ContentValues();
        values.put(SMQSettingsContract.COL_KEY, "test_key");
        values.put(SMQSettingsContract.COL_VALUE, 1);
        Uri row = resolver.insert(SMQSettingsContract.CONTENT_URI, values);
        assertNotNull(row);

        // Changing COL_VALUE from 1 to 0 lets the query that follows show the update really
        // reached the row, beyond returning a count of 1.
        values.put(SMQSettingsContract.COL_VALUE, 0);
        assertEquals(1, resolver.update(SMQSettingsContract.CONTENT_URI, values, "key=?", key));
        try (Cursor c = resolver.query(SMQSettingsContract.CONTENT_URI, null, "key=?", key, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow(SMQSettingsContract.COL_VALUE)));
        }

        assertEquals(1, resolver.delete(SMQSettingsContract.CONTENT_URI, "key=?", key));
        try (Cursor c = resolver.query(SMQSettingsContract.CONTENT_URI, null, "key=?", key, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void turnedOnCollectorsAreJoinedToTheUiAppAndItsLicence() {
        // The flag is true here and false in the last test, which decides whether SMQ_UI or QCC
        // ends up as the app owning the collectors.
        IsvTestDevice.installPackages(app, true, PLATFORM_CERT);
        resolver.call(SMQContract.CONTENT_URI, SMQContract.TURNON_COLLECTORS, "Cpustats,Diag", null);

        // For the licence join, the default licence serial number goes in the selection position,
        // and exactly one row naming the UI app must match.
        try (Cursor c = resolver.query(join(SMQSettingsSchema.LICENSE_APP_JOIN_TBL), null,
                IsvService.DEFAULT_SN, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(SMQ_UI, c.getString(c.getColumnIndexOrThrow("name")));
        }
        // For the collector join, the collector name goes in the selection position; the Diag row
        // must carry the UI app's name and collector id 1500.
        try (Cursor c = resolver.query(join(SMQSettingsSchema.COLLECTOR_ISVAPP_JOIN_TBL), null,
                "Diag", null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(SMQ_UI, c.getString(c.getColumnIndexOrThrow("name")));
            assertEquals(1500, c.getInt(c.getColumnIndexOrThrow("collector_id")));
        }
    }

    @Test
    public void killAndRemoveCallsDeleteTheirRows() {
        IsvTestDevice.installPackages(app, true, PLATFORM_CERT);
        resolver.call(SMQContract.CONTENT_URI, SMQContract.TURNON_COLLECTORS, "Cpustats,Diag", null);

        // Killing Diag must leave the Cpustats row in place.
        resolver.call(SMQContract.CONTENT_URI, SMQContract.KILL_COLLECTORS, "Diag", null);
        assertEquals(0, rows(app, "Collectors", "collector=?", "Diag"));
        assertEquals(1, rows(app, "Collectors", "collector=?", "Cpustats"));

        resolver.call(SMQContract.CONTENT_URI, SMQContract.RM_ISVAPP, SMQ_UI, null);
        assertEquals(0, rows(app, "IsvAppTbl", null));
        assertEquals(0, rows(app, "IsvLicenseTbl", null));

        // Turning Diag on again gives KILL_ALL_COLLECTORS rows to remove, so the zero counts below
        // show it empties all three tables.
        resolver.call(SMQContract.CONTENT_URI, SMQContract.TURNON_COLLECTORS, "Diag", null);
        resolver.call(SMQContract.CONTENT_URI, SMQContract.KILL_ALL_COLLECTORS, null, null);
        for (String table : new String[] {"IsvAppTbl", "IsvLicenseTbl", "Collectors"}) {
            assertEquals(table, 0, rows(app, table, null));
        }
    }

    @Test
    public void withoutTheUiAppCollectorsAreTurnedOnForQcc() {
        IsvTestDevice.installPackages(app, false, PLATFORM_CERT);
        resolver.call(SMQContract.CONTENT_URI, SMQContract.TURNON_COLLECTORS, "Cpustats", null);
        assertEquals(1, rows(app, "IsvAppTbl", "name=?", QCC));
    }

    private static Uri join(String path) {
        return Uri.withAppendedPath(SMQContract.CONTENT_URI, path);
    }
}
