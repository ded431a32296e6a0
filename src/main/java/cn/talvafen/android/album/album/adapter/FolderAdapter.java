/*
 * Binds a list of PhotoFolder items to list rows: each row shows the folder name, the number of
 * media in it and, when the folder is not empty, a rounded cover image loaded through GlideHelper.
 * Rows are recycled through a ViewHolder kept in the view tag, so each row view is inflated and
 * looked up only once.
 */
package cn.talvafen.android.album.album.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.talvafen.android.album.R;
import cn.talvafen.android.album.album.bean.PhotoFolder;
import cn.talvafen.android.album.glide.RoundedCornersTransformation;
import cn.talvafen.android.album.glide.GlideHelper;

import java.util.List;

public class FolderAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied, so items the caller adds to this list appear after
     * notifyDataSetChanged.
     */
    private List<PhotoFolder> folders;

    private Context context;

    public FolderAdapter(Context context, List<PhotoFolder> photoFolders) {
        super();
        this.folders = photoFolders;
        this.context = context;
    }

    @Override
    public int getCount() {
        if (folders == null || folders.size() == 0) {
            return 0;
        }
        return folders.size();
    }

    @Override
    public Object getItem(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A null view means there is no recycled row to reuse, so one is inflated and its child
        // views are cached in a new holder.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_floder_layout, null);
            holder.imageView = view.findViewById(R.id.imageview_floder_img);
            holder.nameView = view.findViewById(R.id.textview_floder_name);
            holder.countView = view.findViewById(R.id.textview_photo_num);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        PhotoFolder folder = folders.get(position);
        holder.nameView.setText(folder.getName());
        // Appending to an empty string turns the count into text, because setText with a plain int
        // would be read as a string resource id.
        holder.countView.setText(folder.getPhotoList().size() + "");
        if (folder.getPhotoList().size() > 0) {
            // The first photo of the folder is used as its cover
            GlideHelper.with(view).load(folder.getPhotoList().get(0).path)
                    .transform(new RoundedCornersTransformation(6))
                    .into(holder.imageView);
        }
        return view;
    }

    /**
     * Caches a row's child views so that recycled rows skip findViewById.
     */
    private class ViewHolder {
        private ImageView imageView;
        private TextView nameView;
        private TextView countView;
    }

}
