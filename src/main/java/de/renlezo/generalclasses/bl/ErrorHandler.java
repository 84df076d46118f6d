/*
 * Callbacks split by kind of error, each kind taking a message, an exception or both;
 * implementations decide how each kind is reported.
 */
package de.renlezo.generalclasses.bl;

/**
 * Receives the errors of a task that runs on behalf of the user: user errors (wrong input, a
 * server that refuses) apart from program errors.
 */
public interface ErrorHandler {

    void handleUserError(String message);

    void handleUserError(String message, Exception e);

    void handleProgramError(Exception e);

    void handleProgramError(String message, Exception e);
}
