package cn.talvafen.android.album.glide;

import android.content.Context;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.LifecycleListener;

import java.util.Collections;

/**
 * Entry to Glide with the album's typed request manager. Requests live as long as the app.
 */
public class GlideHelper {
    private static AlbumRequestManager manager;
    private static Glide managerGlide;

    public static synchronized AlbumRequestManager with(Context context) {
        Glide glide = Glide.get(context);
        // Checking the Glide instance as well means a recreated Glide gets a fresh manager instead
        // of one bound to the old instance.
        if (manager == null || managerGlide != glide) {
            Lifecycle lifecycle = new Lifecycle() {
                @Override
                public void addListener(LifecycleListener listener) {
                    // Starting each listener as soon as it is added, and never stopping it, keeps
                    // requests from pausing with any screen.
                    listener.onStart();
                }

                @Override
                public void removeListener(LifecycleListener listener) {
                }
            };
            manager = new AlbumRequestManager(glide, lifecycle, Collections::emptySet, context.getApplicationContext());
            managerGlide = glide;
        }
        return manager;
    }

    /**
     * The view's context is used only to find Glide. The manager itself keeps the application
     * context.
     */
    public static AlbumRequestManager with(View view) {
        return with(view.getContext());
    }
}
