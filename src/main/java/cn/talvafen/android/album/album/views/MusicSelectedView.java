/*
 * Builds the content of a bottom slide sheet: a horizontal RecyclerView of the tracks from a new
 * MusicLibrary, each row showing the track's cover image and name from item_slide_option. A tap
 * passes that row's AlbumMusic to the listener field. The click handler reads that field when the
 * tap happens, so the listener can be set before or after the content is built.
 */
package cn.talvafen.android.album.album.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.talvafen.android.album.R;
import cn.talvafen.android.album.album.bean.AlbumMusic;
import cn.talvafen.android.album.media.MusicLibrary;
import cn.talvafen.android.album.views.slidebottom.BaseBottomSlideView;
import cn.talvafen.android.base.adapter.BaseViewHolder;
import cn.talvafen.android.base.adapter.LayoutBaseAdapter;

import java.util.List;

/**
 * Bottom sheet listing the music library (mute first); a tap hands the track to the listener.
 */
public class MusicSelectedView extends BaseBottomSlideView {
    public interface OnMusicSelectedListener {
        void onMusicSelected(AlbumMusic music);
    }

    /**
     * Read only when a row is tapped. While it is null, taps are ignored.
     */
    private OnMusicSelectedListener listener;

    public MusicSelectedView(Context context) {
        super(context);
    }

    public MusicSelectedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier listener. Passing null turns off selection callbacks.
     */
    public void setOnMusicSelectedLitener(OnMusicSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected View getContentView() {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // A new MusicLibrary is created each time the content view is built. The adapter holds its
        // list as given, and a null list becomes an empty one.
        list.setAdapter(new LayoutBaseAdapter<AlbumMusic>(context, R.layout.item_slide_option, new MusicLibrary().getMusicList()) {
            @Override
            public void convert(BaseViewHolder viewHolder, AlbumMusic music, int position, List payloads) {
                ((ImageView) viewHolder.getView(R.id.iv_cover)).setImageResource(music.coverResId);
                ((TextView) viewHolder.getView(R.id.tv_name)).setText(music.musicName);
            }

            @Override
            protected void bindItemClick(BaseViewHolder viewHolder, AlbumMusic music, int position) {
                // The lambda captures this row's music, so each bind replaces the holder's click
                // handler with one for the item it now shows.
                viewHolder.itemView.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onMusicSelected(music);
                    }
                });
            }
        });
        return list;
    }
}
