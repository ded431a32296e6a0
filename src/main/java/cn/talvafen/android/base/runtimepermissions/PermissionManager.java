package cn.talvafen.android.base.runtimepermissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Process-wide registry for runtime permission requests. Callbacks are held weakly, and every
 * result is broadcast to all registered callbacks until each one reports it has finished.
 */
public class PermissionManager {
    private static PermissionManager instance;

    /**
     * Permissions already requested from the system and still awaiting a result. filterRequestable
     * skips these so a second request before the answer does not ask again.
     */
    private final Set<String> pendingRequests = new HashSet<>(1);
    /**
     * Holds every permission name read from Manifest.permission. A name outside this set is
     * reported as NOT_FOUND, and hasPermission treats it as granted.
     */
    private final Set<String> knownPermissions = new HashSet<>(1);
    private final List<WeakReference<PermissionCallback>> callbacks = new ArrayList<>(1);

    private PermissionManager() {
        // we load the Manifest permission only once
        loadManifestPermissions();
    }

    /**
     * 单例
     */
    public static PermissionManager getInstance() {
        // Created lazily on first call. The known-permission set is loaded once, in the
        // constructor.
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    /**
     * Register all permissions of {@link Manifest.permission} as valid permissions
     * 加载所有的动态加载权限
     */
    private synchronized void loadManifestPermissions() {
        // getFields returns only public fields. These fields are static, so the argument passed to
        // get is ignored.
        for (Field field : Manifest.permission.class.getFields()) {
            String permission = null;
            try {
                permission = (String) field.get("");
            } catch (IllegalAccessException | IllegalArgumentException ignore) {
                // Can be safely ignored, as only public fields get loaded; an instance field that
                // an instrumenting host adds to the class is not a permission either
            }
            knownPermissions.add(permission);
        }
    }

    /**
     * Returns all permissions that are not granted and not requested yet.
     * Permissions unknown to {@link Manifest.permission} are reported as NOT_FOUND
     * and granted ones as GRANTED to the callback.
     *
     * @param activity   the activity doing the request (to check the grant state)
     * @param permission the permissions to check
     * @param callback   an optional callback for the states
     * @return a list of permissions that are not granted yet
     */
    @NonNull
    private List<String> filterRequestable(@NonNull final Activity activity,
                                           @NonNull String[] permission,
                                           @Nullable final PermissionCallback callback) {
        // Unknown names report NOT_FOUND and granted ones report GRANTED. Denied ones not yet in
        // flight are returned; denied ones already in flight are dropped without a report.
        final List<String> requestable = new ArrayList<>(permission.length);

        for (String permit : permission) {
            // filter for illegal permissions
            if (!knownPermissions.contains(permit)) {
                if (callback != null) {
                    callback.handlePermissionResult(permit, Permissions.NOT_FOUND);
                }
                continue;
            }

            // filter for granted permissions
            int granted = ContextCompat
                    .checkSelfPermission(activity, permit);
            if (granted != PackageManager.PERMISSION_GRANTED) {
                // Check if we have already requested this permission
                if (!pendingRequests.contains(permit)) {
                    // A denied permission that is already in flight gets no report here. Its
                    // result arrives later through onRequestPermissionsResult.
                    requestable.add(permit);
                }
            } else if (callback != null) {
                callback.handlePermissionResult(permit, Permissions.GRANTED);
            }
        }
        return requestable;
    }

    /**
     * Loads the requested Manifest permissions of one package.
     *
     * @param activity the context to load the permission for
     * @return the permissions the given package requests
     */
    @NonNull
    private synchronized String[] getManifestPermissions(@NonNull Activity activity) {

        PackageInfo packageInfo = null;
        // need to track all Manifest-requested permission names
        List<String> permissionSet = new ArrayList<>(1);
        // If the package cannot be found, or it declares no uses-permission entries
        // (requestedPermissions is null), an empty array is returned.
        try {
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        if (packageInfo != null) {
            if (null != packageInfo.requestedPermissions) {
                for (String permission : packageInfo.requestedPermissions) {
                    permissionSet.add(permission);
                }
            }
        }

        return permissionSet.toArray(new String[permissionSet.size()]);
    }

    /**
     * Report the current state of a set of permissions to a callback.
     *
     * @param callback     the callback to report to
     * @param permissions   permissions 列表
     */
    private void reportPermissionStates(@NonNull Activity activity, @NonNull String[] permissions, @Nullable PermissionCallback callback) {
        // Pre-Marshmallow path: nothing is asked. Each permission is reported once as NOT_FOUND,
        // DENIED or GRANTED from its current state, and a null callback makes this a no-op.
        for (String permission : permissions) {
            if (callback != null) {
                if (!knownPermissions.contains(permission)) {
                    callback.handlePermissionResult(permission, Permissions.NOT_FOUND);
                } else {
                    int granted = ContextCompat.checkSelfPermission(activity, permission);
                    if (granted != PackageManager.PERMISSION_GRANTED) {
                        callback.handlePermissionResult(permission, Permissions.DENIED);
                    } else {
                        callback.handlePermissionResult(permission, Permissions.GRANTED);
                    }
                }
            }
        }
    }

    /**
     * Register a {@link PermissionCallback} for the given permissions.
     * This will add the PermissionCallback as a weak reference to an internal
     * list, so the caller need to make sure that he does not loose the callback
     * for as long as he is interested in the result.
     *
     * @param permissions the permissions the caller is interested in
     * @param callback    the callback
     */
    private synchronized void registerCallback(@NonNull String[] permissions, @Nullable PermissionCallback callback) {
        if (callback == null) {
            return;
        }
        // Pending permissions must be filled before any result is reported. Otherwise the first
        // GRANTED would find the set empty and fire onAllGranted too early.
        callback.addPendingPermissions(permissions);
        // Held weakly, so the caller must keep its own reference until the result arrives, or the
        // callback is dropped without being notified.
        callbacks.add(new WeakReference<>(callback));
    }


    /**
     * Remove a callback from the internal callback list. It will
     * also remove all {@code null}-references contained in that list.
     *
     * @param callback the callback to remove
     */
    private synchronized void removeCallback(@Nullable PermissionCallback callback) {
        Iterator<WeakReference<PermissionCallback>> iterator = callbacks.iterator();
        while (iterator.hasNext()) {
            WeakReference<PermissionCallback> weakRef = iterator.next();
            // A null argument removes only references already cleared by the garbage collector.
            if (weakRef.get() == callback || weakRef.get() == null) {
                iterator.remove();
            }
        }
    }

    /**
     * 权限判断
     *
     * @param permission 权限值
     * @return 是否有权限
     */
    synchronized public boolean hasPermission(@Nullable Context context, @NonNull String permission) {
        if (context == null) {
            return false;
        }
        // A null context reports no permission. Names not in Manifest.permission count as granted,
        // so a misspelled name returns true.
        final int permissionCheckVal = ContextCompat.checkSelfPermission(context, permission);

        // permissions unknown to Manifest.permission count as granted
        return permissionCheckVal == PackageManager.PERMISSION_GRANTED || !knownPermissions.contains(permission);
    }

    /**
     * Verifies if the given permissions are granted.
     * This method will return {@code true}, if <em>all</em> given permissions
     * are granted, even if the list of permissions is empty.
     *
     * @param context     the context to check for the permissions
     * @param permissions the permissions to check
     * @return {@code true} if all given permissions are granted
     */
    synchronized public boolean hasPermissions(@Nullable Context context, @NonNull String[] permissions) {
        if (context == null) {
            return false;
        }

        // An empty array yields true. Every entry is checked, with no early exit on the first
        // missing one.
        boolean hasAllPermissions = true;
        for (String permission : permissions) {
            hasAllPermissions &= hasPermission(context, permission);
        }
        return hasAllPermissions;
    }

    /**
     * Requests all permissions the app declares in its manifest at once.
     *
     * @param activity the activity doing the request
     * @param callback an optional callback for the result
     */
    synchronized public void requestPermissions(@Nullable Activity activity, @Nullable PermissionCallback callback) {
        if (activity == null) {
            return;
        }

        // Requests every permission declared in the app's manifest. filterRequestable then drops
        // names unknown to Manifest.permission and those already granted.
        requestPermissions(activity, getManifestPermissions(activity), callback);
    }

    /**
     * Requests permissions for the given activity and reports the result
     * to an optional callback.
     *
     * @param permissions the permissions to request from the user
     * @param callback    an optional callback for the result
     */
    synchronized public void requestPermissions(@Nullable Activity activity, @NonNull String[] permissions, @Nullable PermissionCallback callback) {
        if (activity == null) {
            return;
        }

        // register callback which also supports
        // registering and deregistering for these requests
        registerCallback(permissions, callback);

        // Registration comes first so the reports from reportPermissionStates or filterRequestable
        // reach a callback whose pending set is already complete.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // No runtime permissions pre-Android 6 / Marshmallow
            // We can simply report back the current states
            reportPermissionStates(activity, permissions, callback);
        } else {
            // filter out unknown, granted and already requested permissions first
            List<String> requestable = filterRequestable(activity, permissions, callback);
            // Every permission was resolved synchronously, so the callback is unregistered. This
            // also drops any cleared weak references.
            if (requestable.isEmpty()) {
                // Looks like there is nothing to do
                // Cleanup and return
                removeCallback(callback);
            } else {
                String[] requestArray = requestable.toArray(new String[requestable.size()]);
                // Marked as in flight until onRequestPermissionsResult clears them, so overlapping
                // requests do not ask twice. Request code 1 is fixed; results are matched by
                // permission name, not by code.
                pendingRequests.addAll(requestable);
                // 申请未被通过的权限
                ActivityCompat.requestPermissions(activity, requestArray, 1);
            }
        }
    }

    /**
     * Request runtime permissions explicitly. Permissions unknown to
     * {@link Manifest.permission} will not be requested.
     *
     * @param fragment   the fragment doing the request
     * @param permission the permissions to request from the user
     * @param callback   an optional callback for the result
     */
    synchronized public void requestPermissions(@NonNull Fragment fragment, @NonNull String[] permission, @Nullable PermissionCallback callback) {
        // Same flow as the Activity overload, but the request goes through the fragment, so its
        // own onRequestPermissionsResult receives the system result.
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        // register callback which also supports
        // registering and deregistering for these requests
        registerCallback(permission, callback);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // No runtime permissions pre-Android 6 / Marshmallow
            // We can simply report back the current states
            reportPermissionStates(activity, permission, callback);
        } else {
            // filter out unknown, granted and already requested permissions first
            List<String> requestable = filterRequestable(activity, permission, callback);
            if (requestable.isEmpty()) {
                // Looks like there is nothing to do
                // Clean up and return
                removeCallback(callback);
            } else {
                String[] requestArray = requestable.toArray(new String[requestable.size()]);
                pendingRequests.addAll(requestable);
                // Uses request code 1, the same as the Activity path.
                fragment.requestPermissions(requestArray, 1);
            }
        }
    }

    /**
     * This method will report the result to all registered callbacks if any
     *
     * @param permissions the requested permission
     * @param grantResults the grant result
     */
    synchronized public void onRequestPermissionsResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
        // this is just a fail-safe check, though it would be pretty odd, if
        // there would be unequal counts
        int length = (permissions.length < grantResults.length)
                ? permissions.length : grantResults.length;

        // broadcast the callback
        Iterator<WeakReference<PermissionCallback>> iterator = callbacks.iterator();
        // Each live callback is fed results in order until it returns true. It is then removed and
        // gets no further results from this batch. A cleared reference is removed as soon as at
        // least one result exists.
        while (iterator.hasNext()) {
            WeakReference<PermissionCallback> callbackRef = iterator.next();
            PermissionCallback callback = callbackRef.get();

            for (int i = 0; i < length; i++) {
                // Even if the callback has already been GCed, we will assume that the
                // permission has been handled, so it will be removed from the list
                if (callback == null || callback.handleResult(permissions[i], grantResults[i])) {
                    iterator.remove();
                    // we have handled the event for this permission, move on
                    break;
                }
            }
        }

        // all requests that where made are now officially closed
        // remove everything from the requests list
        for (int i = 0; i < length; i++) {
            // Clears the in-flight mark of each permission in this result, so it can be requested
            // again.
            pendingRequests.remove(permissions[i]);
        }
    }
}
