package com.qualcomm.qti.qdma.authmgr.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.qualcomm.qti.qdma.AppTestBase;
import com.qualcomm.qti.qdma.authmgr.providers.SMQContract.SMQSettingsContract;

import org.junit.Test;

/** J11: the manifest's provider serves smq_settings rows through a ContentResolver. */
public class SMQContentProviderTest extends AppTestBase {

    @Test
    public void settingsRowsAreInsertedQueriedUpdatedAndDeleted() {
        ContentResolver resolver = app.getContentResolver();
        String[] key = {"test_key"};
        ContentValues values = new ContentValues();
        values.put(SMQSettingsContract.COL_KEY, "test_key");
        values.put(SMQSettingsContract.COL_VALUE, 1);
        Uri row = resolver.insert(SMQSettingsContract.CONTENT_URI, values);
        assertNotNull(row);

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
}
