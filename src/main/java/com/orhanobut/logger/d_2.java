package com.orhanobut.logger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Same shape as a_2: nothing is filtered, and every message goes straight to the held format
 * strategy.
 */
public class d_2 implements LogAdapter {
    @NonNull
    private final FormatStrategy      formatStrategy;

    public d_2(){
        formatStrategy = CsvFormatStrategy.newBuilder().build();
    }

    @Override public boolean isLoggable(int priority, @Nullable String tag) {
        return true;
    }

    @Override public void log(int priority, @Nullable String tag, @NonNull String message) {
        formatStrategy.log(priority, tag, message);
    }

    public d_2(@NonNull FormatStrategy formatStrategy) {
        this.formatStrategy = Utils.checkNotNull(formatStrategy);
    }
}
