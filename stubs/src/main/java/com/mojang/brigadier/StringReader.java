// Stand-in for Brigadier com.mojang.brigadier.StringReader: only the members TelreTro calls.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads a string from left to right; used by the argument types to parse one argument. */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public char read() {
        return string.charAt(cursor++);
    }

    public static boolean isAllowedInUnquotedString(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    /** Reads characters allowed in unquoted strings (0-9 A-Z a-z _ - . +); may return "". */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        return readNumber("integer", Integer::parseInt);
    }

    public long readLong() throws CommandSyntaxException {
        return readNumber("long", Long::parseLong);
    }

    public double readDouble() throws CommandSyntaxException {
        return readNumber("double", Double::parseDouble);
    }

    /** Reads a number token and parses it; on failure the cursor goes back to its start. */
    private <T> T readNumber(String kind, java.util.function.Function<String, T> parser) throws CommandSyntaxException {
        int start = cursor;
        String token = readNumberToken(kind);
        try {
            return parser.apply(token);
        } catch (NumberFormatException e) {
            cursor = start;
            throw new CommandSyntaxException("Invalid " + kind + " '" + token + "'");
        }
    }

    /**
     * Reads up to the next space. Fails with "Expected <kind>" if nothing is there, and with
     * "Invalid <kind> '<text>'" if the text has characters other than 0-9 . -
     */
    private String readNumberToken(String kind) throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && peek() != ' ') {
            cursor++;
        }
        String token = string.substring(start, cursor);
        if (token.isEmpty()) {
            throw new CommandSyntaxException("Expected " + kind);
        }
        for (char c : token.toCharArray()) {
            if (!(c >= '0' && c <= '9') && c != '.' && c != '-') {
                cursor = start;
                throw new CommandSyntaxException("Invalid " + kind + " '" + token + "'");
            }
        }
        return token;
    }
}
