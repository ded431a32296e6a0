/*
 * Wraps each fragment's layout in a FrameLayout with a centred, initially hidden ProgressBar on
 * top, so showLoading and dismissLoading work over any layout. onCreateView builds that root, the
 * view finder and the presenter, then calls initViews and loadData in that order, all before
 * returning the root to the framework.
 */
package cn.talvafen.android.album.base;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import cn.talvafen.android.base.mvp.BasePresenter;
import cn.talvafen.android.base.view.ViewFinder;

/**
 * Base fragment: inflates {@link #getLayoutId()} under a loading view, then calls
 * {@link #initViews(View)} and {@link #loadData()}.
 */
public abstract class BaseMvpFragment extends Fragment {
    protected ViewFinder viewFinder;
    protected BasePresenter presenter;
    private Context hostContext;
    private ProgressBar loadingView;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept from onAttach and never cleared, so it still holds the context after detach. It is
        // null before the first attach.
        hostContext = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        // attachToRoot true places the inflated layout inside the frame. The spinner is added
        // afterwards, so it draws above the layout.
        inflater.inflate(getLayoutId(), root, true);
        loadingView = new ProgressBar(inflater.getContext());
        loadingView.setVisibility(View.GONE);
        root.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Searches only inside this root, so ids resolve within this fragment's views and not the
        // whole activity.
        viewFinder = new ViewFinder(root::findViewById);
        presenter = createPresenter();
        initViews(root);
        // Runs after initViews, so it can use the views. Both run again whenever the view is
        // recreated.
        loadData();
        return root;
    }

    /**
     * Needs onCreateView to have run first, because loadingView is null until then.
     */
    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void dismissLoading() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * The host activity, also for code off the main thread.
     */
    public Context getHostContext() {
        return hostContext;
    }

    public void finish() {
        // getActivity returns null while the fragment is detached, and then nothing is finished.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    protected abstract int getLayoutId();

    protected abstract BasePresenter createPresenter();

    protected abstract void initViews(View view);

    protected abstract void loadData();
}
