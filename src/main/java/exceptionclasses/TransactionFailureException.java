package exceptionclasses;

/**
 * Thrown when a bootload step fails: the hex file cannot be read, or the device does not answer a
 * command correctly.
 */
public class TransactionFailureException extends Exception {

    /**
     * Holds only a message; no cause exception is kept.
     */
    public TransactionFailureException(String message) {
        super(message);
    }
}
