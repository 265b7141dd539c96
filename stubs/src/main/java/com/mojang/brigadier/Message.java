// Stand-in for Brigadier com.mojang.brigadier.Message: only the members TelreTro calls.
package com.mojang.brigadier;

/** A piece of text shown to the user. Minecraft's Component extends this. */
public interface Message {
    String getString();
}
