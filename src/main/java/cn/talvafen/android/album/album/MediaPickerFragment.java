/*
 * Base fragment for a media picker grid: subclasses supply the recycler view, load the media list
 * and react to selection changes. loadData loads media off the main thread and hands it to the
 * adapter; each cell shows a rounded, center-cropped thumbnail and, when selected, its 1-based
 * position in the selection order. Taps add or remove media, with at most ten selected, and
 * refresh the affected cells.
 */
package cn.talvafen.android.album.album;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talvafen.android.album.R;
import cn.talvafen.android.album.album.bean.Media;
import cn.talvafen.android.album.base.BaseMvpFragment;
import cn.talvafen.android.album.glide.GlideHelper;
import cn.talvafen.android.album.glide.RoundedCornersTransformation;
import cn.talvafen.android.base.adapter.BaseViewHolder;
import cn.talvafen.android.base.adapter.LayoutBaseAdapter;
import cn.talvafen.android.base.utils.RxUtils;

import com.bumptech.glide.request.RequestOptions;
import com.jude.easyrecyclerview.EasyRecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class MediaPickerFragment extends BaseMvpFragment {

    protected EasyRecyclerView recyclerView;
    protected LayoutBaseAdapter<Media> adapter;
    /**
     * Selected media in tap order; a media's index here plus one is the number shown on its cell.
     */
    protected List<Media> selectedMedia;
    private static final int MAX_SELECTED_COUNT = 10;

    private void initAdapter() {
        adapter = new LayoutBaseAdapter<Media>(getContext(), R.layout.item_photo_layout, null) {
            @Override
            public void convert(BaseViewHolder viewHolder, Media media, int idx, List list) {
                // The adapter position is stored on the media so that a later tap can refresh
                // every selected cell by position.
                media.idx = idx;
                ImageView ivMediaIcon = viewHolder.getView(R.id.iv_media);
                TextView tvSelectStatus = (TextView) viewHolder.findView(R.id.checkmark);
                RequestOptions options = new RequestOptions()
                        .centerCrop();
                options = options.transform(new RoundedCornersTransformation(8));
                // The path is kept as a view tag so a recycled cell starts a Glide load only when
                // it is bound to a different media; rebinding the same media skips the request.
                if (ivMediaIcon.getTag(R.id.key_data) == null || !ivMediaIcon.getTag(R.id.key_data).equals(media.path)) {
                    ivMediaIcon.setTag(R.id.key_data, media.path);
                    GlideHelper.with(getContext()).asBitmap()
                            .apply(options)
                            .load(media.path)
                            .into(ivMediaIcon);
                }
                // Example: for the third media picked, indexOf returns 2 and the checkmark shows
                // "3".
                if (selectedMedia.contains(media)) {
                    tvSelectStatus.setSelected(true);
                    tvSelectStatus.setText(String.valueOf(selectedMedia.indexOf(media) + 1));
                } else {
                    tvSelectStatus.setSelected(false);
                    tvSelectStatus.setText("");

                }
            }

            @Override
            protected void bindItemClick(BaseViewHolder viewHolder, Media item, int index) {
                viewHolder.itemView.setOnClickListener(v -> {
                    // A selected media is removed; otherwise it is added only while fewer than ten
                    // are selected, so an eleventh tap changes nothing except the refresh.
                    if (selectedMedia.contains(item)) {
                        selectedMedia.remove(item);
                    } else {
                        if (selectedMedia.size() < MAX_SELECTED_COUNT) {
                            selectedMedia.add(item);
                        }
                    }
                    // Every still-selected cell is refreshed too, because removing one shifts the
                    // numbers of the media picked after it.
                    adapter.notifyItemChanged(index);
                    for (Media media : selectedMedia) {
                        adapter.notifyItemChanged(media.idx);
                    }
                    onSelectionChanged();
                });
            }
        };
        recyclerView.setAdapter(adapter);
    }


    @Override
    protected void loadData() {
        showLoading();

        // loadMedia() runs on a background thread; its returned list is put in the grid
        // and the loading view is hidden on the main thread.
        RxUtils.runInBackground(target -> {
            List<Media> medias = loadMedia();
            RxUtils.runOnMainThread(target2 -> {
                adapter.setData(medias);
                dismissLoading();
            });
        });
    }

    protected abstract EasyRecyclerView createRecyclerView();
    /**
     * Called on a background thread by loadData; the returned list becomes the adapter's data.
     */
    protected abstract List<Media> loadMedia();
    protected abstract void onSelectionChanged();
    /**
     * The recycler view must exist before initAdapter sets the adapter on it, and selectedMedia
     * before any cell is bound.
     */
    @Override
    protected void initViews(View view) {
        recyclerView = createRecyclerView();
        selectedMedia = new ArrayList<>();
        initAdapter();
    }
}
