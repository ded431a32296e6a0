/*
 * Builds a fixed, ordered list of background music choices once per instance. Each choice pairs an
 * asset path under musics/ with a display title and an icon drawable.
 */
package cn.talvafen.android.album.media;

import cn.talvafen.android.album.R;
import cn.talvafen.android.album.album.bean.AlbumMusic;

import java.util.ArrayList;
import java.util.List;

public class MusicLibrary {
    /**
     * getMusicList returns this list itself, not a copy, so callers that modify it change this
     * instance's list.
     */
    private List<AlbumMusic> musicList;

    public MusicLibrary() {
        addDefaultMusics();
    }

    private void addDefaultMusics() {
        musicList = new ArrayList<>();

        // The first entry has a null path and the title mute. Callers see the list in insertion
        // order, so index 0 is always this silent choice.
        musicList.add(new AlbumMusic(null, "mute", R.drawable.icon_noeffec));
        // Paths are relative to the app's assets, the form that AssetManager.open and copyAssets
        // take.
        musicList.add(new AlbumMusic("musics/music_strawberries.mp3", "Holiday", R.drawable.icon_music_strawberries));
        musicList.add(new AlbumMusic("musics/music_lands.mp3", "New Day", R.drawable.icon_music_lands));
        musicList.add(new AlbumMusic("musics/music_necklace.mp3", "Fashion", R.drawable.icon_music_necklace));
        musicList.add(new AlbumMusic("musics/music_hummingbird.mp3", "Spring Breeze", R.drawable.icon_music_hummingbird));
        musicList.add(new AlbumMusic("musics/music_home.mp3", "Memory", R.drawable.icon_music_home));
        musicList.add(new AlbumMusic("musics/music_clear_water.mp3", "Dynamic", R.drawable.icon_music_clear_water));
        musicList.add(new AlbumMusic("musics/music_make_me.mp3", "Picnic", R.drawable.icon_music_make_me));
        musicList.add(new AlbumMusic("musics/music_umbrella.mp3", "Summer", R.drawable.icon_music_umbrella));
        musicList.add(new AlbumMusic("musics/music_sky.mp3", "Stream", R.drawable.icon_music_sky));
        musicList.add(new AlbumMusic("musics/music_pure.mp3", "Teatime", R.drawable.icon_music_pure));
        musicList.add(new AlbumMusic("musics/music_climbing.mp3", "Skyline", R.drawable.icon_music_climbing));
        musicList.add(new AlbumMusic("musics/music_feng.mp3", "Sakura", R.drawable.icon_music_feng));
        musicList.add(new AlbumMusic("musics/muisc_wonderful_world.mp3", "Paris", R.drawable.icon_muisc_wonderful_world));
        musicList.add(new AlbumMusic("musics/music_yuzhoufeixing.mp3", "First Snow", R.drawable.icon_music_yuzhoufeixing));
        musicList.add(new AlbumMusic("musics/music_race.mp3", "Sicily", R.drawable.icon_music_race));
    }

    public List<AlbumMusic> getMusicList() {
        return musicList;
    }
}
