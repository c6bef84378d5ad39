/*
 * Builds the database session in onCreate, which runs before any activity or service of the
 * process, and keeps it for the process lifetime; every caller of getDaoSession gets that same
 * session.
 */
package com.eltatro.one;

import android.app.Application;

import com.eltatro.one.model.DaoMaster;
import com.eltatro.one.model.DaoSession;

/**
 * Opens the network database once for the whole process and hands out its session.
 */
public class AnalyticsApplication extends Application {
    private DaoSession mDaoSession;

    @Override
    public void onCreate() {
        super.onCreate();
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "networks-db");
        mDaoSession = new DaoMaster(helper.getWritableDb()).newSession();
    }

    public DaoSession getDaoSession() {
        return mDaoSession;
    }
}
