package unified.bootloader8bit;

import task.ALoraTask;

/**
 * Runs each task on a daemon thread of its own, so a bootload never blocks the window or keeps
 * the program alive.
 */
public class MVController implements IMVController {

    @Override
    public void runTask(ALoraTask<?> task) {
        // A new thread is made for each call, and tasks are neither queued nor reused.
        Thread thread = new Thread(task, "Bootload task");
        thread.setDaemon(true);
        thread.start();
    }
}
