package project.android.fastimage.utils.thread;

import com.orhanobut.logger.Logger;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ExecManager {

    /**
     * Single thread, so tasks handed to this executor run one at a time in the order they arrive.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Copy-on-write lets disposeConsumers iterate while a finishing task removes itself from
     * another thread.
     */
    private List<ExecObserver> consumers = new CopyOnWriteArrayList<>();

    /**
     * Only one pending exec is held. A later runWhenIdle call made while tasks run replaces the
     * earlier one.
     */
    private IExec pendingExec;

    public boolean execute(IExec exec){
        return runAsync(exec,false);
    }

    public boolean runAsync(IExec exec, boolean debug) {
        ExecObserver<Boolean> consumer = new ExecObserver<Boolean>(exec,debug){
            @Override
            public void onNext(Boolean b) {
               super.onNext(b);
               // Shares the manager's lock with runWhenIdle, so an exec queued while this task
               // finishes is either run here or run by runWhenIdle itself.
               synchronized (ExecManager.this) {
                   consumers.remove(this);
                   // Once the last running task finishes, run the exec queued by runWhenIdle
                   if (consumers.size() == 0 && pendingExec != null){
                       // Runs on whatever thread finished the last task, not on the caller of
                       // runWhenIdle.
                       pendingExec.exec();
                       pendingExec = null;
                   }
               }
            }
        };
        // Added before subscribing, so runWhenIdle sees the task as running and the removal in
        // onNext finds it.
        consumers.add(consumer);

        Observable.just(true)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.from(executor))
                .subscribe(consumer);


        // Always true.
        return true;
    }

    public synchronized void runWhenIdle(IExec exec){
        if (consumers.size() == 0){
            exec.exec();
        }else {
            pendingExec = exec;
        }
    }

    public void disposeConsumers(){
        // Consumers started in debug mode are left running
        for (ExecObserver consumer : consumers){
            if (!consumer.debug){
                if (!consumer.isDisposed()){
                    consumer.dispose();
                }
            }
        }
        Logger.d("simpleConsumers:"+consumers.size());
        // Also drops debug consumers, so they no longer count toward idle. Their own later removal
        // then finds nothing.
        consumers.clear();
    }
}
