/*
 * Builds the content of a bottom slide sheet: a horizontal RecyclerView with one row for each
 * PhotoMovieType except TEST, in the enum's declared order. Every row shows the same transform
 * icon, labelled with the type's constant name. A tap hands that row's movie type to the listener
 * read at tap time, and with no listener the tap does nothing.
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
import cn.talvafen.android.album.album.bean.PhotoTransform;
import cn.talvafen.android.album.views.slidebottom.BaseBottomSlideView;
import cn.talvafen.android.base.adapter.BaseViewHolder;
import cn.talvafen.android.base.adapter.LayoutBaseAdapter;

import com.hw.photomovie.PhotoMovieFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet listing the photo movie transitions; a tap hands the movie type to the listener.
 */
public class TransformSelectedView extends BaseBottomSlideView {
    public interface OnTransSelectedListener {
        void onTransSelected(PhotoMovieFactory.PhotoMovieType type);
    }

    private OnTransSelectedListener listener;

    public TransformSelectedView(Context context) {
        super(context);
    }

    public TransformSelectedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier listener. Null makes taps do nothing.
     */
    public void setOnTransSelectedLitener(OnTransSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected View getContentView() {
        // The list is rebuilt from the enum on each call, so a constant added to PhotoMovieType
        // appears here automatically unless it is TEST.
        List<PhotoTransform> transforms = new ArrayList<>();
        for (PhotoMovieFactory.PhotoMovieType type : PhotoMovieFactory.PhotoMovieType.values()) {
            if (type != PhotoMovieFactory.PhotoMovieType.TEST) {
                // Every entry shares one drawable, so only the label tells the rows apart.
                transforms.add(new PhotoTransform(type, R.drawable.icon_transform));
            }
        }
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(new LayoutBaseAdapter<PhotoTransform>(context, R.layout.item_slide_option, transforms) {
            @Override
            public void convert(BaseViewHolder viewHolder, PhotoTransform transform, int position, List payloads) {
                ((ImageView) viewHolder.getView(R.id.iv_cover)).setImageResource(transform.imgResId);
                ((TextView) viewHolder.getView(R.id.tv_name)).setText(transform.movieType.name());
            }

            @Override
            protected void bindItemClick(BaseViewHolder viewHolder, PhotoTransform transform, int position) {
                // Set again on every bind, so a recycled holder always reports the type it
                // currently shows.
                viewHolder.itemView.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onTransSelected(transform.movieType);
                    }
                });
            }
        });
        return list;
    }
}
