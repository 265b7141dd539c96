// Stand-in for Minecraft 1.20.1 net.minecraft.client.player.LocalPlayer: the client's view of its player (same inventory).
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {

    public LocalPlayer(ClientLevel level, ServerPlayer serverPlayer) {
        super(level, serverPlayer.m_36316_(), serverPlayer.m_150109_());
    }

    /** Tells the server the menu is closed, then closes it here. */
    public void closeContainer() {
        ServerPlayer serverPlayer = Minecraft.m_91087_().getServerPlayer();
        if (serverPlayer != null && serverPlayer.f_36096_ != null) {
            serverPlayer.f_36096_.m_6877_(serverPlayer);
            serverPlayer.f_36096_ = null;
        }
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        Minecraft.m_91087_().setScreen(null);
        f_36096_ = null;
    }
}
