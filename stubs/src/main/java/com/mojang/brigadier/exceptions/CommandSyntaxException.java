// Stand-in for Brigadier com.mojang.brigadier.exceptions.CommandSyntaxException: only the members TelreTro calls.
package com.mojang.brigadier.exceptions;

/** Thrown when a command line cannot be parsed; getMessage() is the text shown to the user. */
public class CommandSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;

    public CommandSyntaxException(String message) {
        super(message);
    }
}
