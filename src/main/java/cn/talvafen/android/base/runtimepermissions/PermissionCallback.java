package cn.talvafen.android.base.runtimepermissions;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.CallSuper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 系统权限申请回调处理
 */
 public abstract class PermissionCallback {
    /**
     * Permissions this callback still waits for. It is filled by addPendingPermissions before any
     * result is delivered and emptied one result at a time.
     */
    private final Set<String> pendingPermissions = new HashSet<>(1);
    /**
     * Looper the results are posted on, the main looper by default
     */
    private Looper looper = Looper.getMainLooper();

    /**
     * 权限回调内容的处理基类
     */
    protected PermissionCallback() {
    }

    /**
     * 指定回调执行所在的Looper
     *
     * @param looper exec looper
     */
    public PermissionCallback(@NonNull Looper looper) {
        // Results are posted to this looper; it is the main looper unless set here.
        this.looper = looper;
    }

    /**
     * Method called when the permission check passed.
     */
    public abstract void onAllGranted();

    /**
     * Method called when permission check fails.
     *
     * @param permission 权限
     */
    public abstract void onDenied(String permission);

    /**
     * Add additional permissions that are expected to report.
     *
     * @param permissions List of additional permissions the callback is waiting for
     */
    @CallSuper
    protected final synchronized void addPendingPermissions(@NonNull String[] permissions) {
        // Duplicates collapse in the set, so a permission requested twice still needs only one
        // result.
        Collections.addAll(pendingPermissions, permissions);
    }


    /**
     * Handle the result of the request. The callbacks are posted on the looper.
     *
     * @param permission  the permission the result refers to
     * @param state      the state of the permission
     *
     * @return {@code true}, if all permissions were handled, {@code false} if the
     *         event should be rebroadcasted to other, later registered listeners.
     */
    @CallSuper
    protected final synchronized boolean handlePermissionResult(@NonNull final String permission,
                                                                final Permissions state) {
        // Removed first, so the isEmpty checks below see whether this was the last outstanding
        // permission.
        pendingPermissions.remove(permission);

        // GRANTED finishes the callback only when nothing is pending. Otherwise false keeps it
        // registered for later results.
        if (state == Permissions.GRANTED) {
            if (pendingPermissions.isEmpty()) {
                // we got our last permission in the pipeline
                new Handler(looper).post(this::onAllGranted);
                return true;
            }
        } else if (state == Permissions.DENIED) {
            // One denial ends the callback: returning true removes it, so onAllGranted never
            // follows.
            new Handler(looper).post(() -> onDenied(permission));
            return true;
        } else if (state == Permissions.NOT_FOUND) {
            // If the permission was not found and we do not go on anyways,
            // the same happens as in the DENIED-case
            if (!onNotFound(permission)) {
                new Handler(looper).post(() -> onDenied(permission));
                return true;
            } else if (pendingPermissions.isEmpty()) {
                // still check if there are pending permissions left
                new Handler(looper).post(this::onAllGranted);
                return true;
            }
        }

        // False means still waiting, so the manager keeps the callback registered.
        return false;
    }

    /**
     * Called if the permission can not be found in {@link android.Manifest.permission}.
     * If this method returns {@code false}, {@link #onDenied(String)}
     * will be called. In case of {@code true}, the permission counts as handled
     * and further results are awaited.
     *
     * @param permission the permission name that was not found
     *
     * @return {@code true} to go on with the other permissions
     */
    public synchronized boolean onNotFound(String permission) {
        // Returning true treats an unknown name as handled and keeps waiting. Override to return
        // false and have it reported through onDenied.
        // if we don't fail on missing permissions, we will still wait for further results
        // provide a way to override it, if necessary
        return true;
    }

    /**
     * Handle the result of the request by its grant result.
     *
     * @param permission the permission the result refers to
     * @param result the grant result of the permission
     * @return see {@link #handlePermissionResult(String, Permissions)}
     */
    @CallSuper
    protected final synchronized boolean handleResult(@NonNull final String permission, final int result) {
        // Any grant value other than PERMISSION_GRANTED counts as a denial.
        if (result == PackageManager.PERMISSION_GRANTED) {
            return handlePermissionResult(permission, Permissions.GRANTED);
        } else {
            return handlePermissionResult(permission, Permissions.DENIED);
        }
    }
}
