package snap.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs added tasks on a fixed number of daemon threads, so queued work never keeps the program
 * alive on its own.
 */
public class TaskManagerAsynchronous<T extends Task> {

    private final ExecutorService executor;

    /**
     * @param threads the most tasks run at the same time
     */
    public TaskManagerAsynchronous(int threads) {
        executor = Executors.newFixedThreadPool(threads, runnable -> {
            Thread thread = new Thread(runnable, "task");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Queues the task; its execute() runs as soon as a thread is free.
     */
    public void addTask(T task) {
        executor.execute(task::execute);
    }

    /**
     * Takes no more tasks and returns once every added task has run. An interrupt while waiting
     * returns early with the thread's interrupt flag set again.
     */
    public void finishAndShutdown() {
        executor.shutdown();
        try {
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

}
