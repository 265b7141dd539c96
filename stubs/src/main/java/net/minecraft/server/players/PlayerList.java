// Stand-in for Minecraft 1.20.1 net.minecraft.server.players.PlayerList: the online players (offline-mode UUIDs).
package net.minecraft.server.players;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    public int m_11309_() { return players.size(); }

    public List<ServerPlayer> m_11314_() { return players; }

    /** Logs a player in: the same name always has the same UUID, as on an offline-mode server; connect runs before the login event. */
    public ServerPlayer placeNewPlayer(String name, Consumer<ServerPlayer> connect) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(server, server.m_129783_(), new GameProfile(uuid, name));
        player.setPermissionLevel(server.isOp(name) ? 4 : 0);
        // No saved player data is read here; Minecraft loads it from the world folder on login.
        players.add(player);
        connect.accept(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void remove(ServerPlayer player) {
        player.closeContainer();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        // Nothing is written to disk here, unlike Minecraft, which saves the player's data on
        // removal.
        players.remove(player);
    }
}
