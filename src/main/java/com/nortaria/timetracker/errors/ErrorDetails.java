package com.nortaria.timetracker.errors;

/**
 * Outcome of a billing call: a response code, where 0 means success, and a message.
 */
public class ErrorDetails {
    private int response;
    private String message;

    public ErrorDetails(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
