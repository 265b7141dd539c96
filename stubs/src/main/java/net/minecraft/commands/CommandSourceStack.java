// Stand-in for Minecraft 1.20.1 net.minecraft.commands.CommandSourceStack: a player or the console running a command.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public boolean m_6761_(int level) { return permissionLevel >= level; }

    public MinecraftServer m_81377_() { return server; }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /**
     * The broadcast flag is ignored here; Minecraft can also relay the message to operators when
     * it is true.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        send(message.get());
    }

    /**
     * Sent unstyled here, whereas Minecraft colours failure messages red.
     */
    public void m_81352_(Component message) {
        send(message);
    }

    private void send(Component message) {
        if (player != null) player.m_213846_(message);
        else server.print("[Server] " + MinecraftServer.stripFormatting(message.getString()));
    }
}
