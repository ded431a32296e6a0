package androidx.versionedparcelable;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Utils for passing {@link VersionedParcelable} objects through {@link android.os.Parcel}
 * instances.
 */
public class ParcelUtils {

    /**
     * Key inside each wrapper Bundle. The put and get methods must use the same key.
     */
    private static final String INNER_BUNDLE_KEY = "a";

    private ParcelUtils() {
        // never called
    }

    /**
     * Creates a {@link Parcelable} instance of the given {@link VersionedParcelable}.
     *
     * @param versionedParcelable The {@link VersionedParcelable} object to wrap.
     * @return The {@link Parcelable} instance by wrapping {@code versionedParcelable}.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    public static Parcelable toParcelable(VersionedParcelable versionedParcelable) {
        return new ParcelImpl(versionedParcelable);
    }

    /**
     * Recreates the {@link VersionedParcelable} from the {@link Parcelable}.
     *
     * @param parcelable The {@link Parcelable} instance to unwrap.
     * @param <T>        The {@link VersionedParcelable} object wrapped.
     * @return The {@link VersionedParcelable} instance by unwrapping {@code parcelable}.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    public static <T extends VersionedParcelable> T fromParcelable(Parcelable parcelable) {
        // Only ParcelImpl wrappers, as produced by the wrapping method, can be unwrapped. A null
        // or any other Parcelable is rejected.
        if (!(parcelable instanceof ParcelImpl)) {
            throw new IllegalArgumentException("Invalid parcel");
        }
        return ((ParcelImpl) parcelable).getVersionedParcel();
    }

    /**
     * Writes the object to the output stream.
     *
     * @param vp The {@link VersionedParcelable} to serialize.
     * @param os The output stream to be written to.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    public static void toOutputStream(VersionedParcelable vp, OutputStream os) {
        VersionedParcelStream parcelStream = new VersionedParcelStream(null, os);
        parcelStream.writeVersionedParcelable(vp);
        parcelStream.closeField();
    }

    /**
     * Gets the {@link VersionedParcelable} from the input stream.
     *
     * @param is The input stream to read from.
     * @param <T>        The {@link VersionedParcelable} object read from the stream.
     * @return The {@link VersionedParcelable} instance from the {@code is}.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
    public static <T extends VersionedParcelable> T fromInputStream(InputStream is) {
        VersionedParcelStream parcelStream = new VersionedParcelStream(is, null);
        return parcelStream.readVersionedParcelable();
    }


    /**
     * Put {@link VersionedParcelable} into a Bundle
     */
    public static void putVersionedParcelable(@NonNull Bundle bundle, @NonNull String key,
                                      @Nullable VersionedParcelable value) {
        // A null value writes nothing, so any entry already stored under key is kept.
        if (value == null) {
            return;
        }

        // The value goes into its own nested Bundle, so the reader can set the class loader on
        // that container before unparcelling it.
        final Bundle container = new Bundle();
        container.putParcelable(INNER_BUNDLE_KEY, toParcelable(value));
        bundle.putParcelable(key, container);
    }

    /**
     * Put {@code List<VersionedParcelable>} into a Bundle
     */
    public static void putVersionedParcelableList(@NonNull Bundle bundle, @NonNull String key,
                               @NonNull List<? extends VersionedParcelable> list) {
        // An empty list still stores an empty container, which reads back as an empty list rather
        // than null.
        final Bundle container = new Bundle();
        final ArrayList<Parcelable> data = new ArrayList<>();
        for (VersionedParcelable i : list) {
            data.add(toParcelable(i));
        }
        container.putParcelableArrayList(INNER_BUNDLE_KEY, data);
        bundle.putParcelable(key, container);
    }

    /**
     * Gets List&lt;VersionedParcelable&gt; from the bundle. Returns {@code null} if there's no data
     * corresponded to {@code key} or if this method is called with an incompatible type
     */
    @Nullable
    public static <T extends VersionedParcelable> List<T> getVersionedParcelableList(Bundle bundle, String key) {
        final List<T> result = new ArrayList<>();
        // Every RuntimeException becomes null. This covers a missing key (the container is null),
        // a wrong type, or an element that is not a ParcelImpl.
        try {
            Bundle container = bundle.getParcelable(key);
            // The class loader is set before the list is read, so ParcelImpl can be resolved
            // during unparcelling.
            container.setClassLoader(ParcelUtils.class.getClassLoader());
            for (Parcelable parcelable : container.getParcelableArrayList(INNER_BUNDLE_KEY)) {
                result.add(fromParcelable(parcelable));
            }
        } catch (RuntimeException e) {
            return null;
        }
        return result;
    }

    /**
     * Gets {@link VersionedParcelable} from the bundle. Returns {@code null} if there's no data
     * corresponded to {@code key} or if this method is called with an incompatible type
     */
    @Nullable
    public static <T extends VersionedParcelable> T getVersionedParcelable(@NonNull Bundle bundle,
                                                                   @NonNull String key) {
        try {
            Bundle container = bundle.getParcelable(key);
            // A missing key returns null directly instead of relying on the exception path.
            if (container == null) {
                return null;
            }
            container.setClassLoader(ParcelUtils.class.getClassLoader());
            // A missing inner entry yields null, which the unwrapping method rejects. The catch
            // below turns that into null.
            return fromParcelable((Parcelable) container.getParcelable(INNER_BUNDLE_KEY));
        } catch (RuntimeException e) {
            return null;
        }
    }

}
