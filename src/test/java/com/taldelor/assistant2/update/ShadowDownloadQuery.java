/*
 * Replaces DownloadManager.query with a cursor built from the requests Robolectric's download
 * manager recorded. There is one row per id in the query, with its status, bytes so far and total
 * size as set in the tests, so code reading these columns sees the test's values.
 */
package com.taldelor.assistant2.update;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/** The device's download table, whose size columns Robolectric's cursor reads only as longs. */
@Implements(DownloadManager.class)
public class ShadowDownloadQuery extends ShadowDownloadManager {
    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        // The cursor has only these three columns.
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
        // The ids come from the query's own shadow, and each id's row uses the request stored
        // under that id.
        for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
            ShadowRequest request = Shadow.extract(getRequest(id));
            cursor.addRow(new Object[]{request.getStatus(), request.getBytesSoFar(), request.getTotalSize()});
        }
        return cursor;
    }
}
