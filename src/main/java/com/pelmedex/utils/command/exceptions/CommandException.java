package com.pelmedex.utils.command.exceptions;

/**
 * A command failed; the message is shown to the sender.
 */
public class CommandException extends Exception {

    public CommandException(String message) {
        super(message);
    }

}
