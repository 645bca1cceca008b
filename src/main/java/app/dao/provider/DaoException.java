/*
 * Unchecked wrapper carrying a data access failure, with its cause, out of batch execution.
 */
package app.dao.provider;

/**
 * Exception for data access failures.
 */
public class DaoException extends RuntimeException {

    public DaoException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public DaoException(Throwable throwable) {
        super(throwable);
    }

}
