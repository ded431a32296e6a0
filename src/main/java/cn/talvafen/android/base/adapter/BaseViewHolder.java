/*
 * Lets adapters fetch a row's child views by id. The row's view tree is searched only on the first
 * request for each id, and the stored view is reused after that.
 */
package cn.talvafen.android.base.adapter;

import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row holder that caches the views it has looked up.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int id) {
        return (V) findView(id);
    }

    public View findView(int id) {
        View view = views.get(id);
        // An id that is not found stores null, so the tree is searched again on the next call.
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return view;
    }
}
