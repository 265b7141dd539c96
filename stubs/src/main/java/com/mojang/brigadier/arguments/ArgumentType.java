// Stand-in for Brigadier com.mojang.brigadier.arguments.ArgumentType: only the members TelreTro calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Turns the text of one argument into a value. */
public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}
