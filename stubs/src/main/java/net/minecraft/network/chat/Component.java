// Stand-in for Minecraft 1.20.1 net.minecraft.network.chat.Component: only the members TelreTro calls.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

public interface Component extends Message {

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null);
    }

    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key);
    }

    /** The plain text, translated, with the siblings appended. */
    @Override
    String getString();
}
