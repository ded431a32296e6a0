/*
 * Runs IExec tasks either one after another on a shared background thread or once on the Android
 * main thread, using RxJava just(true) streams with an ExecObserver as the consumer.
 */
package project.android.fastimage.utils.thread;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ThreadUtils {

    /**
     * A single thread backs submit, so submitted tasks run in call order, one at a time.
     */
    private static Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Holds every observer created by submit; entries stay until disposeAll clears them, and the
     * synchronized methods guard the list.
     */
    private static List<ExecObserver> consumers = new ArrayList<>();

    public static synchronized boolean submit(IExec exec){
        ExecObserver<Boolean> consumer = new ExecObserver<>(exec);
        consumers.add(consumer);

        Observable.just(true)
         .subscribeOn(Schedulers.from(executor))
         .observeOn(Schedulers.from(executor))
         .subscribe(consumer);

        return true;
    }

    /**
     * This observer is not added to consumers, so disposeAll cannot cancel it.
     */
    public static void runOnMainThread(IExec exec){
        Observable.just(true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ExecObserver<>(exec));
    }

    /**
     * Cancels observers whose item has not been handled yet; ones that already ran disposed
     * themselves and are skipped.
     */
    public static synchronized void disposeAll(){
        for (ExecObserver<Boolean> consumer : consumers) {
            if (!consumer.isDisposed()) {
                consumer.dispose();
            }
        }
        consumers.clear();
    }
}
