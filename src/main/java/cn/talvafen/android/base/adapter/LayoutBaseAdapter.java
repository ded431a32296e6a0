/*
 * Inflates every row from a single layout into a BaseViewHolder. On each bind it takes the item at
 * that position, has the subclass fill the row in convert, and then calls bindItemClick, which
 * does nothing unless overridden. The list is held as given, not copied, so outside changes appear
 * only after setData or a notify call.
 */
package cn.talvafen.android.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * RecyclerView adapter whose rows all come from one layout; subclasses bind each row in convert.
 */
public abstract class LayoutBaseAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {
    protected final Context context;
    private final int layoutId;
    protected List<T> data;

    public LayoutBaseAdapter(Context context, @LayoutRes int layoutId, List<T> data) {
        this.context = context;
        this.layoutId = layoutId;
        // Null becomes an empty list, so the count and bind methods need no null checks.
        this.data = data == null ? new ArrayList<>() : data;
    }

    public abstract void convert(BaseViewHolder viewHolder, T item, int position, List payloads);

    protected void bindItemClick(BaseViewHolder viewHolder, T item, int position) {
    }

    public void setData(List<T> data) {
        this.data = data == null ? new ArrayList<>() : data;
        // Without finer change information, every row is rebound.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BaseViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        // Full binds go through the payload overload with an empty payload list, so convert is the
        // one place where rows are filled.
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position, @NonNull List<Object> payloads) {
        T item = data.get(position);
        convert(holder, item, position, payloads);
        bindItemClick(holder, item, position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
