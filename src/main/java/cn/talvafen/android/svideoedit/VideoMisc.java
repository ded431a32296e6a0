/*
 * Exposes native media operations from the medialive library: picking a thumbnail, making a film
 * thumbnail, clipping a file and adding music to it. Each public method passes its arguments,
 * listener included, unchanged to its native counterpart and returns that method's result.
 */
package cn.talvafen.android.svideoedit;

public class VideoMisc {
    static {
        System.loadLibrary("medialive");
    }

    public interface IVideoStatusListener{
        void onProgress(float percent);

        void onError(int errCode);
    }


    /**
     * Returns the native float result as it comes.
     */
    public float getBestThumb(String filePath,String dstPath,IVideoStatusListener listener){
        return GetBestThumbFromVideo(filePath,dstPath,listener);
    }


    public int getFilmThumb(String filePath,String dstPath,IVideoStatusListener listener){
        return GetVideoFilmThumb(filePath,dstPath,listener);
    }

    /**
     * from and to are passed through as they are, with no range check in this class.
     */
    public int clipMedia(String filePath,String dstPath,float from,float to,IVideoStatusListener statusListener){
        return ClipTheMedia(filePath,dstPath,from,to,statusListener);
    }


    /**
     * add music to video
     */
    public int addMusic(String videoPath, String dstPath, String music, float music_duration, float video_duration, boolean loop, float music_volume,float video_volume, IVideoStatusListener statusListener) {
        return AddMusicForMedia(videoPath, dstPath, music, music_duration, video_duration, loop,music_volume,video_volume, statusListener);
    }

    private native float GetBestThumbFromVideo(String filePath,String dstPath,IVideoStatusListener listener);


    private native int GetVideoFilmThumb(String filePath,String dstPath,IVideoStatusListener listener);

    /**
     * clip the media
     */
    private native int ClipTheMedia(String filePath, String dstPath, float from, float to, IVideoStatusListener listener);


    private native int AddMusicForMedia(String videoPath, String dstPath, String music, float music_duration, float video_duration, boolean loop, float music_volume,float video_volume, IVideoStatusListener statusListener);
}
