/*
 * Checks ThreadUtils and ExecManager. Tasks run either on a worker or on the main thread.
 * Disposing drops queued plain tasks but keeps async ones flagged true. An idle task runs only
 * after pending work, and an idle task queued while the last one runs is not lost. disposeAll can
 * race with submits from another thread. Latches line up the test thread with the workers, and the
 * 2-second waits bound each test.
 */
package project.android.fastimage.utils.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ThreadTasksTest {

    @Test
    public void tasksRunOnTheWorkerOrOnTheMainThread() throws Exception {
        // ran[0] is meant for the worker task and ran[1] for the main-thread task.
        Thread[] ran = new Thread[2];
        CountDownLatch done = new CountDownLatch(2);
        ThreadUtils.submit(() -> {
            ran[0] = Thread.currentThread();
            done.countDown();
        });
        ThreadUtils.runOnMainThread(() -> {
            ran[1] = Thread.currentThread();
            done.countDown();
        });
        // The main-thread task runs only when the test idles the main looper, so the loop idles
        // and sleeps by turns for up to about 2 seconds.
        for (int i = 0; i < 200 && done.getCount() > 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(0, done.getCount());
        assertNotSame(Looper.getMainLooper().getThread(), ran[0]);
        assertSame(Looper.getMainLooper().getThread(), ran[1]);
    }

    @Test
    public void disposedTasksDoNotRunAndTheIdleTaskWaitsForTheRunningOnes() throws Exception {
        ExecManager manager = new ExecManager();
        List<String> ran = new CopyOnWriteArrayList<>();
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        // This task holds its worker until release, so the tasks added next are still pending when
        // disposeConsumers runs.
        manager.runAsync(() -> {
            started.countDown();
            await(release);
            ran.add("running");
        }, true);
        assertTrue(started.await(2, TimeUnit.SECONDS));
        manager.execute(() -> ran.add("dropped"));
        manager.runAsync(() -> {
            ran.add("kept");
            done.countDown();
        }, true);
        manager.disposeConsumers();
        release.countDown();
        assertTrue(done.await(2, TimeUnit.SECONDS));
        // The plain execute task was dropped. The async task flagged true survived and ran after
        // the blocked task finished.
        assertEquals(List.of("running", "kept"), ran);

        CountDownLatch idle = new CountDownLatch(1);
        CountDownLatch second = new CountDownLatch(1);
        manager.runAsync(() -> {
            await(second);
            ran.add("task");
        }, false);
        manager.runWhenIdle(() -> {
            ran.add("idle");
            idle.countDown();
        });
        // The async task flagged false is still blocked, and the idle task waits for it, so the
        // list still holds two entries.
        assertEquals(2, ran.size());
        second.countDown();
        assertTrue(idle.await(2, TimeUnit.SECONDS));
        assertEquals(List.of("running", "kept", "task", "idle"), ran);
    }

    /** An idle task queued on another thread while the previous idle task runs is kept, and runs. */
    @Test
    public void idleTaskQueuedWhileTheLastOneRunsIsNotLost() throws Exception {
        ExecManager manager = new ExecManager();
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch firstRuns = new CountDownLatch(1);
        CountDownLatch queued = new CountDownLatch(1);
        CountDownLatch secondRan = new CountDownLatch(1);
        // This blocked task keeps the manager busy, so the first idle task cannot run before
        // release.
        manager.execute(() -> await(release));
        manager.runWhenIdle(() -> {
            firstRuns.countDown();
            await(queued);
        });
        release.countDown();
        assertTrue(firstRuns.await(2, TimeUnit.SECONDS));
        // While the first idle task is blocked, another task is queued and a second idle task is
        // registered from a separate thread. The 100 ms sleep gives that thread time to register
        // it before the first idle task finishes.
        manager.execute(() -> { });
        new Thread(() -> manager.runWhenIdle(secondRan::countDown)).start();
        Thread.sleep(100);
        queued.countDown();
        assertTrue(secondRan.await(2, TimeUnit.SECONDS));
    }

    /** A render thread submits while the recorder's destroy disposes, as when a chat is left. */
    @Test
    public void disposeAllWhileAnotherThreadSubmits() throws Exception {
        java.util.concurrent.atomic.AtomicBoolean running = new java.util.concurrent.atomic.AtomicBoolean(true);
        // The renderer submits empty tasks in a tight loop while the test thread calls disposeAll
        // 20 times, 20 ms apart.
        Thread renderer = new Thread(() -> {
            while (running.get()) {
                ThreadUtils.submit(() -> { });
            }
        });
        renderer.start();
        try {
            for (int i = 0; i < 20; i++) {
                Thread.sleep(20);
                ThreadUtils.disposeAll();
            }
        } finally {
            // The finally block stops the loop and joins, so the renderer never outlives the test.
            running.set(false);
            renderer.join();
        }
    }

    /**
     * Waits at most 2 seconds and wraps interruption in an unchecked exception, so lambdas that
     * may not throw checked exceptions can call it.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
