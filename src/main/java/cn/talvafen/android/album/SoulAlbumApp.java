/*
 * Application subclass whose initialize hook starts Bugly crash reporting with the application
 * context, so crash capture is set up as part of app startup.
 */
package cn.talvafen.android.album;

import cn.talvafen.android.base.app.MartianApp;

import com.tencent.bugly.crashreport.CrashReport;

public class SoulAlbumApp extends MartianApp {

    private void initBugly(){
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    @Override
    protected void initialize() {
        initBugly();
    }
}
