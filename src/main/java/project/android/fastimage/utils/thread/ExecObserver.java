/*
 * Runs an IExec when it receives an item and then disposes itself, so it acts once per
 * subscription. The debug flag adds hash-code logging, and ExecManager reads it to decide which
 * observers to dispose. Errors and completion only dispose.
 */
package project.android.fastimage.utils.thread;

import com.orhanobut.logger.Logger;

import io.reactivex.observers.DisposableObserver;

public class ExecObserver<T> extends DisposableObserver<T> {

    public IExec exec;
    public boolean debug;

    public ExecObserver(IExec exec) {
        super();
        this.exec = exec;
    }

    public ExecObserver(IExec exec, boolean debug) {
        super();
        this.exec = exec;
        this.debug = debug;
    }

    /**
     * A null exec turns the item into a no-op. An exception from exec is logged and routed to
     * onError, which disposes the observer just as a normal run does.
     */
    @Override
    public void onNext(T t) {
        if (exec != null){
            try {
                if (debug)
                    Logger.d("next:"+exec.hashCode());
                exec.exec();
                dispose();
            }
            catch (Exception ex){
                // Exceptions from exec are not rethrown but logged; onError only disposes.
                Logger.e(ex, "exec failed");
                onError(ex);
            }
        }
    }

    @Override
    public void onError(Throwable t) {
        if (!isDisposed()){
            dispose();
        }
    }

    @Override
    public void onComplete() {
        if (!isDisposed()){
            dispose();
        }
    }
}
