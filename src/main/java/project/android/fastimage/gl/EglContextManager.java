package project.android.fastimage.gl;

import project.android.fastimage.utils.thread.ExecManager;

/**
 * The pipeline's shared EGL context, whose thread runs the sources, filters and views, and its task
 * queue. Queued tasks run on the shared GL thread in order; destroyTask drops the pending ones
 * except those queued to survive it.
 */
public class EglContextManager {
    private static final EglContextManager instance = new EglContextManager();
    private static final ExecManager tasks = new ExecManager();
    private static EglRenderContext shared;

    public static EglContextManager getInstance() {
        return instance;
    }

    /** The shared context; a new one after destroyContext. */
    public static synchronized EglRenderContext getOrCreateContext() {
        if (shared == null) {
            shared = new EglRenderContext(null);
        }
        return shared;
    }

    /** A context of its own for an output; it shares with the producer's (refreshContext). */
    public static EglRenderContext createNewContext() {
        return new EglRenderContext(null);
    }

    /** Native handle of the shared context. */
    public long getEglContext() {
        return getOrCreateContext().getEglContext();
    }

    /** Queues a task for the shared GL thread; a kept task survives destroyTask. */
    public static void executeTask(Runnable task, boolean keep) {
        tasks.runAsync(() -> getOrCreateContext().post(task::run, true), keep);
    }

    /** Drops the queued tasks that were not kept. */
    public static void destroyTask() {
        tasks.disposeConsumers();
    }

    /** Runs the task once the queued tasks are done. */
    public static void runTask(Runnable task) {
        tasks.runWhenIdle(task::run);
    }

    /** Same as runTask. */
    public static void execute(Runnable task) {
        runTask(task);
    }

    /** Ends the shared context and its thread. */
    public static synchronized void destroyContext() {
        if (shared != null) {
            shared.destroy();
            shared = null;
        }
    }

    /** Same as destroyContext. */
    public static void release() {
        destroyContext();
    }
}
