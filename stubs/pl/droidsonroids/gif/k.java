package pl.droidsonroids.gif;

import android.content.res.AssetManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Stand-in for android-gif-drawable's GIF input sources, under the names the code calls. */
public abstract class k {
    abstract InputStream open() throws IOException;

    /** A GIF file. */
    public static class g extends k {
        private final String path;

        public g(String path) {
            this.path = path;
        }

        @Override
        InputStream open() throws IOException {
            return new FileInputStream(path);
        }
    }

    /** A GIF in the assets. */
    public static class c_2 extends k {
        private final AssetManager assets;
        private final String name;

        public c_2(AssetManager assets, String name) {
            this.assets = assets;
            this.name = name;
        }

        @Override
        InputStream open() throws IOException {
            return assets.open(name);
        }
    }
}
