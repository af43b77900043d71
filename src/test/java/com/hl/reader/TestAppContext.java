package com.hl.reader;

import com.hl.reader.database.ReaderDbHelper;

/**
 * Robolectric makes this Application for each test in place of AppContext: the same app, with
 * the shared database helper let go, so each test's app opens its own new database.
 */
public class TestAppContext extends AppContext {
    @Override
    public void onCreate() {
        ReaderDbHelper.instance = null;
        super.onCreate();
    }
}
