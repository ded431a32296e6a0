/*
 * A log adapter that accepts every priority and tag and hands each message to a format strategy.
 * By default this is a PrettyFormatStrategy built with builder defaults, while the second
 * constructor passes its strategy through Utils.checkNotNull.
 */
package com.orhanobut.logger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class AndroidLogAdapter implements LogAdapter {
    @NonNull
    private final FormatStrategy      formatStrategy;

    public AndroidLogAdapter(){
        formatStrategy = PrettyFormatStrategy.newBuilder().build();
    }

    @Override public boolean isLoggable(int priority, @Nullable String tag) {
        return true;
    }

    @Override public void log(int priority, @Nullable String tag, @NonNull String message) {
        formatStrategy.log(priority, tag, message);
    }

    public AndroidLogAdapter(@NonNull FormatStrategy formatStrategy) {
        this.formatStrategy = Utils.checkNotNull(formatStrategy);
    }
}
