package cn.talvafen.android.base.utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Runs a task on the io threads or on the main thread. A task may throw; its error is printed.
 */
public class RxUtils {
    public static Disposable runInBackground(Consumer<Object> task) {
        return Observable.just(new Object()).observeOn(Schedulers.io())
                .subscribe(task, Throwable::printStackTrace);
    }

    public static Disposable runOnMainThread(Consumer<Object> task) {
        return Observable.just(new Object()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(task, Throwable::printStackTrace);
    }
}
