/*
 * Checked exception that carries an ErrorDetails record; every constructor ends in the last one,
 * which uses the record's message as the exception message and keeps an optional cause.
 */
package com.nortaria.timetracker.errors;

public class AppException extends Exception {

    ErrorDetails error;


    public ErrorDetails getError() {
        return error;
    }


    public AppException(int errorId, String errorMsg) {
        this(new ErrorDetails(errorId, errorMsg), null);
    }


    public AppException(int errorId, String errorMsg, Exception chainedEx) {
        this(new ErrorDetails(errorId, errorMsg), chainedEx);
    }


    public AppException(ErrorDetails err) {
        this(err, null);
    }


    public AppException(ErrorDetails err, Exception chainedEx) {
        super(err.getMessage(), chainedEx);
        error = err;
    }

}
