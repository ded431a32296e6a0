/*
 * Reads image and video rows from MediaStore and groups them into PhotoFolder objects keyed by
 * their parent directory's absolute path. An extra folder keyed by StoragePaths.RECENTS also
 * receives every item, and the same Media object sits in both lists. scanImages creates the map
 * with that folder in it. scanVideos adds to a map that must already hold it, then sorts every
 * folder newest first. Besides this, copyAssets copies an asset tree to disk through the stream
 * helpers, and getImageSize reads an image's dimensions without decoding its pixels.
 */
package cn.talvafen.android.album.media;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.MediaStore;

import cn.talvafen.android.album.album.bean.Media;
import cn.talvafen.android.album.album.bean.Photo;
import cn.talvafen.android.album.album.bean.PhotoFolder;
import cn.talvafen.android.album.album.bean.Video;
import cn.talvafen.android.album.config.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaLoader {
    /**
     * With inJustDecodeBounds set, BitmapFactory reads only the header and returns no bitmap, so
     * the result comes from outWidth and outHeight. Both are -1 when the file cannot be decoded.
     */
    public static int[] getImageSize(String imagePath) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bounds);
        return new int[]{bounds.outWidth, bounds.outHeight};
    }

    /*
     * 复制流并关闭两端
     */
    private static void copyAndClose(InputStream is, OutputStream os) throws IOException {
        copyStream(is, os);
        closeInputStream(is);
        closeOutputStream(os);
    }

    private static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int byteCount;
        // read returns -1 at end of stream. Writing exactly byteCount bytes keeps a short final
        // read from adding stale bytes left in the buffer.
        while (-1 != (byteCount = inputStream.read(buffer))) {
            outputStream.write(buffer, 0, byteCount);
        }
    }

    private static void closeInputStream(InputStream inputStream) {
        // A null stream is ignored, and a close failure is printed and swallowed so the caller
        // carries on.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void closeOutputStream(OutputStream outputStream) {
        // Same handling as closeInputStream: null is ignored and a close failure is only printed.
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 复制asset目录下的资源
     */
    public static void copyAssets(Context context, String assets, String localPath) throws IOException {
        String[] fileNames = context.getAssets().list(assets);
        // A null listing ends the call with nothing copied.
        if (fileNames == null)
            return;
        for (String fileName : fileNames) {
            // newPath is plain concatenation, so localPath must end with a separator. For that
            // reason the recursive call passes newPath plus a separator.
            String newPath = localPath + fileName;
            String assetPath = assets + File.separator + fileName;
            // At the asset root the prefix is empty, so the child path is the bare name rather
            // than one starting with a separator.
            if(assets.equals("")) {
                assetPath = fileName;
            }
            // mkdir creates only the last level, so the parent of localPath must already exist.
            if (!new File(localPath).exists()) new File(localPath).mkdir();
            // Targets that already exist are skipped, so repeated calls copy only what is missing,
            // and an existing target directory is not descended into.
            if (!new File(newPath).exists()) {
                String log = "========= assets: " + assets + "  filename: " + fileName + " infile: " + assetPath+" outFile: "+newPath;
                try {
                    // Arguments are evaluated left to right, so open runs before the
                    // FileOutputStream is created; when open throws, no file appears at newPath.
                    // The catch treats any IOException as a folder: it makes newPath and recurses.
                    // Example: assets "" and localPath "/x/" with entry "musics" creates
                    // /x/musics, then copies musics/a.mp3 to /x/musics/a.mp3.
                    copyAndClose(context.getAssets().open(assetPath), new FileOutputStream(newPath));
                } catch (IOException e) {
                    e.printStackTrace();
                    new File(newPath).mkdir();
                    // 说明是文件夹
                    copyAssets(context, assetPath, newPath + File.separator);
                }
            }
        }
    }

    /*
     * 扫描视频并按所在目录归入相册，最后按时间降序排列
     */
    private static Map<String, PhotoFolder> scanVideos(Context context, Map<String, PhotoFolder> imageFolderMap) {
        // The map must already hold the StoragePaths.RECENTS folder, as the one scanImages returns
        // does, because every video is appended to it.
        Cursor mCursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null,
                MediaStore.MediaColumns.DISPLAY_NAME);

        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                int id = mCursor.getInt(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                String name = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE));
                String path = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                // DATE_ADDED is stored in data, the key for the sort below, and the duration is
                // read as an int.
                long dateTimeAdded = mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED));

                int timeInMillis = mCursor.getInt(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                long size = mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                String displayName = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                // Rows whose path has no parent are skipped. A new directory folder takes the
                // bucket display name of the first video found in it.
                File parentFile = new File(path).getParentFile();
                if (parentFile != null) {
                    String fatherPath = parentFile.getAbsolutePath();
                    if (imageFolderMap.containsKey(fatherPath)) {
                        Video image = new Video(path, size, timeInMillis);
                        image.data = dateTimeAdded;
                        imageFolderMap.get(fatherPath).getPhotoList().add(image);
                        imageFolderMap.get(StoragePaths.RECENTS).getPhotoList().add(image);
                    } else {
                        PhotoFolder photoFolder = new PhotoFolder();
                        List<Media> imageList = new ArrayList<>();
                        Video image = new Video(path, size, timeInMillis);
                        image.data = dateTimeAdded;
                        imageList.add(image);
                        photoFolder.setPhotoList(imageList);
                        photoFolder.setDirPath(fatherPath);
                        photoFolder.setName(displayName);
                        imageFolderMap.put(fatherPath, photoFolder);
                        imageFolderMap.get(StoragePaths.RECENTS).getPhotoList().add(image);
                    }
                }
            } while (mCursor.moveToNext());

            try {
                // Sorting runs only when the query returned rows, and it covers every folder in
                // the map, including image folders and Recents. Both branches order by data,
                // descending, so values 300, 100, 200 become 300, 200, 100. Any exception thrown
                // while sorting is swallowed.
                if (Build.VERSION.SDK_INT > 25) {
                    for (String s : imageFolderMap.keySet()) {
                        imageFolderMap.get(s).getPhotoList().sort(Comparator.comparingLong((Media it) -> it.data).reversed());
                    }
                } else {
                    for (String s : imageFolderMap.keySet()) {
                        Collections.sort(imageFolderMap.get(s).getPhotoList(), new MediaDateComparator());
                    }
                }
            } catch (Exception e) {
            }

        }

        if (mCursor != null) {
            mCursor.close();
        }

        return imageFolderMap;
    }

    public static Map<String, PhotoFolder> scanImages(Context context) {
        // Recents is added first so that each row in the loop can be appended to it.
        Map<String, PhotoFolder> imageFolderMap = new HashMap<>();
        PhotoFolder photoFolder = new PhotoFolder();
        photoFolder.setName(StoragePaths.RECENTS);
        photoFolder.setDirPath(StoragePaths.RECENTS);
        photoFolder.setPhotoList(new ArrayList<>());
        imageFolderMap.put(StoragePaths.RECENTS, photoFolder);

        Cursor mCursor = null;
        String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DATE_TAKEN,
                MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.Images.Media.ORIENTATION, MediaStore.MediaColumns.DATA,
                MediaStore.Images.Media.SIZE};

        // Rows arrive newest first by date taken, so every folder list and Recents keep that
        // order, while the stored data value comes from DATE_MODIFIED.
        mCursor = MediaStore.Images.Media.query(context.getContentResolver(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, "datetaken DESC");

        if (mCursor != null && mCursor.moveToFirst()) {
            //获取列索引
            int displayNameIndex = mCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int dateIndex = mCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
            int sizeIndex = mCursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
            do {
                //获取文件所属相册名
                String displayName = mCursor.getString(displayNameIndex);
                int pathIndex = mCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                long dateTimeAdded = mCursor.getLong(dateIndex);
                //根据路径获取文件
                String path = mCursor.getString(pathIndex);
                long size = mCursor.getLong(sizeIndex);
                // Rows are skipped when the path is null or empty, ends in lowercase .gif, or has
                // no parent directory.
                if (path != null && path.length() >= 1) {
                    //带路径的名称，用于分类查找
                    if (path.endsWith(".gif"))
                        // 过滤所有gif
                        continue;

                    File parentFile = new File(path).getParentFile();
                    if (parentFile == null)
                        continue;
                    String fatherPath = parentFile.getAbsolutePath();
                    // The first photo from a directory creates that folder, named by the row's
                    // bucket display name, and later photos are appended to it. Either way the
                    // same Photo object also goes into Recents, so a change to it shows in both
                    // lists.
                    if (imageFolderMap.containsKey(fatherPath)) {
                        Photo image = new Photo(path, size);
                        image.data = dateTimeAdded;
                        imageFolderMap.get(fatherPath).getPhotoList().add(image);
                        imageFolderMap.get(StoragePaths.RECENTS).getPhotoList().add(image);
                    } else {
                        PhotoFolder photoFolder1 = new PhotoFolder();
                        List<Media> imageList = new ArrayList<>();
                        Photo image = new Photo(path, size);
                        image.data = dateTimeAdded;
                        imageList.add(image);
                        photoFolder1.setPhotoList(imageList);
                        photoFolder1.setDirPath(fatherPath);
                        photoFolder1.setName(displayName);
                        imageFolderMap.put(fatherPath, photoFolder1);
                        imageFolderMap.get(StoragePaths.RECENTS).getPhotoList().add(image);
                    }
                }
            } while (mCursor.moveToNext());
        }

        if (mCursor != null) {
            mCursor.close();
        }

        return imageFolderMap;
    }

    public static class MediaDateComparator implements Comparator<Media> {
        /**
         * 降序排列
         * DESC 由大到小排列 遍历
         *
         * @param t1 初次排列在前
         * @param t2 初次排列在后
         */
        @Override
        public int compare(Media t1, Media t2) {
            // A larger data value sorts earlier. Comparing explicitly, rather than returning a
            // subtraction, avoids narrowing a long difference to an int.
            if (t1.data > t2.data) {
                return -1;
            } else if (t1.data < t2.data) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
