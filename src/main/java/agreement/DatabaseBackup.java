/*
 * Copies the app's SQLite database files to an external download location through FileUtil.
 * backupDatabases checks permission and storage state, then backs up three fixed database names,
 * each in its own try so that one failure does not stop the rest. backupDatabase copies the main
 * file and any -wal and -shm companion files.
 */
package agreement;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import app.filedownload.FileUtil;
import app.util.BuildConfigReader;
import com.quatefen.open.AppPermissionsAndIds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * データベースバックアップ機能
 *
 */
public class DatabaseBackup {

    /**
     * デバッグログタグ
     */
    private static final String TAG = "k";

    public static void backupDatabase(Context context, String databaseName) {
        File dbFile = context.getApplicationContext().getDatabasePath(databaseName);
        // Nothing is copied unless the main database file exists; companion files are then copied
        // only if they are present.
        if(!dbFile.exists()) {
            return;
        }
        String[] dbSuffixes = {".db", ".db-wal", ".db-shm"};
        for(String suffix : dbSuffixes) {
            String backupFilename = FileUtil.getBaseName(dbFile.getName()) + suffix;
            File backupSrc = new File(dbFile.getParentFile(), backupFilename);
            if(backupSrc.exists()) {
                OutputStream outputStream = null;
                try {
                    // A failure to open the destination ends the whole method, so later suffixes
                    // are skipped. A copy IOException below is only printed, and the loop moves
                    // on.
                    outputStream = FileUtil.openDownloadStream(context.getPackageName(), backupFilename, context);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    FileUtil.copyStream(new FileInputStream(backupSrc), outputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * データベースファイルのバックアップを行う。
     * @param context
     */
    public static void backupDatabases(Context context) {
        // Below Android 10, at least one storage permission is required; from Android 10 on, no
        // permission check is made here.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !PermissionUtils.hasAnyPermission(context, AppPermissionsAndIds.storagePermissions)) {
            return;
        }
        if(FileUtil.isExternalStorageMounted(context)) {
            try {
                backupDatabase(context, "quatefen2.db");
            } catch (Exception e) {
                // Failures are logged only in debug builds; otherwise they are swallowed.
                if(BuildConfigReader.debug) {
                    Log.e(TAG, String.format("Failed to database backup. [%s]", "quatefen2.db"), e);
                }
            }
            try {
                backupDatabase(context, "preferences.db");
            } catch (Exception e) {
                if(BuildConfigReader.debug) {
                    Log.e(TAG, "Failed to database backup. [preferences.db]", e);
                }
            }
            try {
                backupDatabase(context, "internal.db");
            } catch (Exception e) {
                if(BuildConfigReader.debug) {
                    Log.e(TAG, String.format("Failed to database backup. [%s]", "internal.db"), e);
                }
            }
        }
    }
}
