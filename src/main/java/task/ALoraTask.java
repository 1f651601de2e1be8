package task;

import commands.ICommand;

import javafx.concurrent.Task;

/**
 * An Abstract Software LoRaTM task is a task to be processed by
 * the task manager, theoretical syntax: tasks.execute();
 *
 */
public abstract class ALoraTask<T> extends Task<T>{

    /**
     * Adds a command for call to run.
     */
    public abstract void addCommand(ICommand command);

    @Override
    public abstract T call() throws Exception;
    
}
