// Stand-in for Minecraft 1.20.1 net.minecraft.client.multiplayer.ClientLevel: the client's view of the server's overworld.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ServerLevel serverLevel;

    public ClientLevel(ServerLevel serverLevel) { this.serverLevel = serverLevel; }

    @Override
    public boolean m_5776_() { return true; }

    @Override
    public long m_46467_() { return serverLevel.m_46467_(); }

    @Override
    public long m_46468_() { return serverLevel.m_46468_(); }
}
