package commands;

import exceptionclasses.TransactionFailureException;

/**
 * A unit of work that a task runs.
 */
public interface ICommand {

    /**
     * Throws TransactionFailureException with a message when a step fails.
     */
    public void execute() throws TransactionFailureException;
}
