// Stand-in for Minecraft 1.20.1 net.minecraft.server.level.ServerLevel: the overworld, its clock and its saved data.
package net.minecraft.server.level;

import java.io.File;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private long gameTime;
    private long dayTime;

    public ServerLevel(MinecraftServer server, File worldFolder, long gameTime, long dayTime) {
        this.server = server;
        this.dataStorage = new DimensionDataStorage(new File(worldFolder, "data"));
        this.gameTime = gameTime;
        this.dayTime = dayTime;
    }

    public MinecraftServer getServer() { return server; }

    public DimensionDataStorage m_8895_() { return dataStorage; }

    @Override
    public boolean m_5776_() { return false; }

    @Override
    public long m_46467_() { return gameTime; }

    @Override
    public long m_46468_() { return dayTime; }

    public void setDayTime(long dayTime) { this.dayTime = dayTime; }

    /** One tick: game time and day time advance by one. */
    public void tick() {
        // Both clocks always advance here; Minecraft advances day time only while the
        // doDaylightCycle game rule is on.
        gameTime++;
        dayTime++;
    }
}
