package com.orhanobut.logger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Static entry point that forwards all log calls to the current {@link Printer}.
 */
@SuppressWarnings({"ConstantName", "StaticFinalMutableField"}) public final class Logger {
    private Logger() {
    }

    // These equal android.util.Log's VERBOSE to ASSERT values, so they can be passed to
    // Log.println unchanged.
    public static final int VERBOSE = 2;
    public static final int DEBUG   = 3;
    public static final int INFO    = 4;
    public static final int WARN    = 5;
    public static final int ERROR   = 6;
    public static final int ASSERT  = 7;

    // Every static method forwards to this one shared printer. Adapters are added to whichever
    // printer is current when addAdapter is called.
    @NonNull private static Printer printer = new LoggerPrinter();

    // Replaces the shared printer for all later calls.
    public static void printer(@NonNull Printer printer) {
        Logger.printer = Utils.checkNotNull(printer);
    }

    /**
     * Adds an adapter to print.
     *
     * @param adapter adapter to add
     */
    public static void addAdapter(@NonNull LogAdapter adapter) {
        printer.addAdapter(Utils.checkNotNull(adapter));
    }

    /**
     * It is used for json pretty print
     *
     * @param json json file.
     */
    public static void json(@Nullable String json) {
        printer.json(json);
    }

    /**
     * It is used for xml pretty print
     *
     * @param xml xml file.
     */
    public static void xml(@Nullable String xml) {
        printer.xml(xml);
    }

    /**
     * Log with {@link #DEBUG} level
     *写 debug
     * @param message format string of the log message
     * @param args    format string args
     */
    public static void d(@NonNull String message, @Nullable Object... args) {
        printer.d(message, args);
    }

    /**
     * Log with {@link #ERROR} level打印 error 日志
     * Note: If throwable object is {@code null}, it the equivalent of calling {@link #e(String, Object...)}.
     *
     * @param throwable Throwable to be logged
     * @param message   format string of the log message打印的日志
     * @param args      format string args变长参数
     */
    public static void e(@Nullable Throwable throwable, @NonNull String message,
            @Nullable Object... args) {

        // throwable may be null; e(String, Object...) relies on this by passing null.
        printer.e(throwable, message, args);
    }

    /**
     * Log with {@link #ERROR} level
     *
     * @param message format string of the log message
     * @param args    format string args
     */
    public static void e(@NonNull String message, @Nullable Object... args) {
        // Same as the e(Throwable, ...) overload with no throwable.
        printer.e(null, message, args);
    }

    /**
     * Log with {@link #INFO} level
     *
     * @param message format string of the log message
     * @param args    format string args
     */
    public static void i(@NonNull String message, @Nullable Object... args) {
        printer.i(message, args);
    }

    /**
     * Log with {@link #VERBOSE} level
     *
     * @param message format string of the log message
     * @param args    format string args
     */
    public static void v(@NonNull String message, @Nullable Object... args) {
        printer.v(message, args);
    }

    /**
     * Log with {@link #WARN} level
     * <p>
     *
     * @param message format string of the log message
     * @param args    format string args
     */
    public static void w(@NonNull String message, @Nullable Object... args) {
        printer.w(message, args);
    }

    /**
     * Log with {@link #ASSERT} level.
     *
     * @param message format string of the log message
     * @param args    format string args
     */
    @SuppressWarnings("unused") public static void wtf(@NonNull String message,
            @Nullable Object... args) {
        printer.wtf(message, args);
    }

    /**
     * Logs the given object with {@link #DEBUG} level
     *
     * @param object the object to log
     */
    public static void d(@Nullable Object object) {
        // A single String argument, or a bare null, binds here, not to d(String, Object...), because
        // Java prefers non-varargs matches.
        printer.d(object);
    }

    /**
     * Writes message to console with given tag
     *
     * @param priority Log level
     * @param tag      Explicit or inherit tag. It will be inherited if tag is null
     * @param message  message to log
     * @param t        Throwable
     */
    public static void log(int priority, @Nullable String tag, @Nullable String message,
            @Nullable Throwable t) {
        // priority, tag, message and throwable all reach the printer unchanged, nulls included.
        printer.log(priority, tag, message, t);
    }

    /**
     * @param tag Explicit or inherit tag. It will be inherited if tag is null
     * @return {@link Printer}
     */
    public static Printer t(@Nullable String tag) {
        // The tag is passed on as given, null included.
        return printer.t(tag);
    }

    /**
     * Clear all the adapters
     */
    public static void clearLogAdapters() {
        printer.clearLogAdapters();
    }
}
