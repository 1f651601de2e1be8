package unified.bootloader8bit;

import task.ALoraTask;

/**
 * Runs the tasks that the viewers hand it, off the FX thread.
 */
public interface IMVController {

    /**
     * Called on the FX thread, so it must return without waiting for the task.
     */
    public void runTask(ALoraTask<?> task);
}
