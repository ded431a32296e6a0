package com.orhanobut.logger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Same shape as AndroidLogAdapter: nothing is filtered, and every message goes straight to the held format
 * strategy.
 */
public class DiskLogAdapter implements LogAdapter {
    @NonNull
    private final FormatStrategy      formatStrategy;

    public DiskLogAdapter(){
        formatStrategy = CsvFormatStrategy.newBuilder().build();
    }

    @Override public boolean isLoggable(int priority, @Nullable String tag) {
        return true;
    }

    @Override public void log(int priority, @Nullable String tag, @NonNull String message) {
        formatStrategy.log(priority, tag, message);
    }

    public DiskLogAdapter(@NonNull FormatStrategy formatStrategy) {
        this.formatStrategy = Utils.checkNotNull(formatStrategy);
    }
}
