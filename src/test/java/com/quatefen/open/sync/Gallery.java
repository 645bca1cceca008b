/*
 * Stands in for the device's media provider so the app's photo picker sees a fixed set of JPEG
 * files. A test calls holding first, which writes the files, registers this class under the
 * MediaStore authority and grants storage permissions. query then builds rows from the shared
 * static array on every call, and pick drives the picker until the wanted grid item exists, then
 * clicks it.
 */
package com.quatefen.open.sync;

import static com.quatefen.open.sync.ScreenSteps.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.AppPermissionsAndIds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The device's gallery as MediaStore serves it to the app's photo picker: rows of picture files. */
public class Gallery extends ContentProvider {

    /**
     * Shared by the static holding and each provider instance's query; while empty, query returns
     * a cursor with the requested columns and no rows.
     */
    private static File[] pictures = {};

    /** Puts JPEG pictures of these sizes in the gallery and grants the app its storage permission. */
    public static void holding(int... sizes) throws IOException {
        // Sizes come in width, height pairs, so holding(640, 480, 100, 200) makes gallery0.jpg at
        // 640x480 and gallery1.jpg at 100x200; integer division drops an odd last value.
        pictures = new File[sizes.length / 2];
        for (int i = 0; i < pictures.length; i++) {
            pictures[i] = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery" + i + ".jpg");
            Bitmap bitmap = Bitmap.createBitmap(sizes[2 * i], sizes[2 * i + 1], Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xff3366cc);
            try (FileOutputStream out = new FileOutputStream(pictures[i])) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // Registering under MediaStore.AUTHORITY sends the app's resolver queries on media URIs to
        // query below.
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppPermissionsAndIds.storagePermissions);
    }

    /** Taps the screen's button that opens the photo picker, then the picker's picture at position. */
    public static void pick(FragmentActivity activity, int button, int position) throws InterruptedException {
        activity.findViewById(button).performClick();
        GridView[] grid = {null};
        waitFor(() -> {
            Fragment picker = activity.getSupportFragmentManager().findFragmentByTag("dialog");
            // The fragment and its view appear only after the click's work runs on the looper, so
            // either may still be null here.
            grid[0] = picker == null || picker.getView() == null ? null : picker.getView().findViewById(R.id.grid);
            // Waits until the grid has an item at position; waitFor returns without error at its
            // limit, so the click below runs either way.
            return grid[0] != null && grid[0].getCount() > position;
        });
        grid[0].performItemClick(null, position, position);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor rows = new MatrixCursor(projection);
        for (int i = 0; i < pictures.length; i++) {
            // The collection URI matches every picture; any other URI selects the picture whose
            // index equals its trailing id, so .../media/1 gives gallery1.jpg alone, and a
            // non-numeric last segment makes parseId throw.
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) || ContentUris.parseId(uri) == i) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    // The data column gets the file path and the MIME column image/jpeg; every
                    // other requested column, the id among them, gets the index i.
                    row[c] = projection[c].equals(MediaStore.MediaColumns.DATA) ? pictures[i].getPath()
                            : projection[c].equals(MediaStore.MediaColumns.MIME_TYPE) ? "image/jpeg" : i;
                }
                rows.addRow(row);
            }
        }
        return rows;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
