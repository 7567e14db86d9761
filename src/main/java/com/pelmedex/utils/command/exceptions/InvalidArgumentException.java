package com.pelmedex.utils.command.exceptions;

/**
 * A command argument is missing or invalid; the message is shown to the sender.
 */
public class InvalidArgumentException extends CommandException {

    public InvalidArgumentException(String message) {
        super(message);
    }

}
