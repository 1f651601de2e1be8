package task;

import commands.ICommand;

import exceptionclasses.TransactionFailureException;

import java.util.ArrayList;
import java.util.List;

/** 
 * A Software LoRaTM task is a task to be processed by the task manager
 * 
 * theoretical syntax: tasks.execute();
 *
 */
public class LoraTask extends ALoraTask<Void> {
    List<ICommand> commandList = new ArrayList<>();
    
    @Override
    public Void call() throws TransactionFailureException {
        // Commands run one at a time in the order added; the first exception ends the task, so
        // later commands are skipped.
        for (ICommand command : commandList) {
            command.execute();
        }
        
        // Void task, so the result is always null.
        return null;
    }

    @Override
    public void addCommand(ICommand command) {
        commandList.add(command);
    }
}
