package pl.droidsonroids.gif;

import android.content.res.AssetManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Stand-in for android-gif-drawable's GIF input sources. */
public abstract class InputSource {
    /**
     * Gives raw GIF bytes as a stream here; android-gif-drawable's open returns a native decoding
     * handle instead.
     */
    abstract InputStream open() throws IOException;

    /** A GIF file. */
    public static class FileSource extends InputSource {
        private final String path;

        public FileSource(String path) {
            this.path = path;
        }

        @Override
        InputStream open() throws IOException {
            return new FileInputStream(path);
        }
    }

    /** A GIF in the assets. */
    public static class AssetSource extends InputSource {
        private final AssetManager assets;
        private final String name;

        public AssetSource(AssetManager assets, String name) {
            this.assets = assets;
            this.name = name;
        }

        @Override
        InputStream open() throws IOException {
            return assets.open(name);
        }
    }
}
