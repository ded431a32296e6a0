package cn.talvafen.android.base.view;

import android.view.View;

/**
 * Looks views up by id in a window or a view tree at the time of each call, so views set or
 * inflated later are found too.
 */
public class ViewFinder {
    public interface Lookup {
        View find(int id);
    }

    private final Lookup lookup;

    public ViewFinder(Lookup lookup) {
        this.lookup = lookup;
    }

    public View getView(int id) {
        return lookup.find(id);
    }

    public void setOnClickListener(int id, View.OnClickListener listener) {
        getView(id).setOnClickListener(listener);
    }

    public void setVisible(int id, boolean visible) {
        getView(id).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
