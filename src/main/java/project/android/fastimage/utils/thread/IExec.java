package project.android.fastimage.utils.thread;

/**
 * A task for the pipeline's threads.
 */
public interface IExec {

    void exec();
}
