/*
 * Resets shared state before the real AppContext.onCreate runs, so each test gets a new database
 * and an empty app folder on external storage.
 */
package com.hl.reader;

import com.hl.reader.database.ReaderDbHelper;
import com.hl.reader.util.StoragePaths;

import java.io.File;

/**
 * Robolectric makes this Application for each test in place of AppContext: the same app, started
 * as on a new device. The shared database helper is let go, so the app opens a new database, and
 * the app's folder on external storage (fixed once per run in StoragePaths) is emptied.
 */
public class TestAppContext extends AppContext {
    @Override
    public void onCreate() {
        // This must happen before super.onCreate, so the app builds a new database helper instead
        // of reusing the one from the previous test.
        ReaderDbHelper.instance = null;
        delete(new File(StoragePaths.externalDir, "YAYA_Reader"));
        super.onCreate();
    }

    /**
     * Children are deleted first because File.delete fails on a folder that is not empty.
     * listFiles answers null for plain files and missing paths, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
