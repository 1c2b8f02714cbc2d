package auth.utauthd;

import auth.sdk.Task;

/**
 * Runs tasks on worker threads: each task's listener gets the task.
 */
public class Worker {

    private static int count = 0;

    private Worker() { }

    /**
     * Synchronized so each thread gets a distinct number.
     */
    public static synchronized void begin(Task task) {
        Thread thread = new Thread(task, "Worker" + count++);
        thread.setDaemon(true);
        thread.start();
    }
}
