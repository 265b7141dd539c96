// Stand-in for Minecraft 1.20.1 net.minecraft.server.level.ServerBossEvent: a boss bar and the players who see it.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(name, color, overlay);
    }

    public Set<ServerPlayer> getPlayers() { return players; }

    public void m_6543_(ServerPlayer player) {
        if (players.add(player)) player.onBossBar(this, true);
    }

    public void m_6539_(ServerPlayer player) {
        if (players.remove(player)) player.onBossBar(this, false);
    }

    /**
     * Players are told again even when progress is unchanged; Minecraft sends an update only when
     * it changes.
     */
    @Override
    public void m_142711_(float progress) {
        super.m_142711_(progress);
        players.forEach(p -> p.onBossBar(this, true));
    }

    @Override
    public void m_6456_(Component name) {
        super.m_6456_(name);
        players.forEach(p -> p.onBossBar(this, true));
    }
}
