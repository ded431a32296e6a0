package cn.talvafen.android.base.app;

import android.app.Application;

/**
 * Base Application: keeps the running instance for code that has no Context of its own, then
 * lets the app set itself up in {@link #initialize()}.
 */
public class MartianApp extends Application {

    private static MartianApp instance;

    public static MartianApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        initialize();
    }

    protected void initialize() {
    }
}
