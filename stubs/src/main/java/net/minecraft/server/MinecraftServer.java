// Stand-in for Minecraft 1.20.1 net.minecraft.server.MinecraftServer: one overworld in a world folder, its players,
// commands, ticks and saving. Not the game: no chunks, entities or networking.
package net.minecraft.server;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class MinecraftServer {
    private final File worldFolder;
    private final Consumer<String> out;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final Set<String> ops = new HashSet<>();

    /** Loads (or creates) the world in worldFolder; every line the server prints goes to out. */
    public MinecraftServer(File worldFolder, Consumer<String> out) {
        this.worldFolder = worldFolder;
        this.out = out;
        CompoundTag level = readLevelDat();
        this.overworld = new ServerLevel(this, worldFolder, level.m_128454_("Time"), level.m_128454_("DayTime"));
        ListTag blocks = level.m_128437_("Blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(b.m_128461_("id")));
            if (block != null) overworld.setBlock(BlockPos.of(b.m_128454_("pos")), block.defaultBlockState());
        }
    }

    /** Registers the commands and announces the start, as the dedicated server does. */
    public void start() {
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(this));
    }

    public ServerLevel m_129783_() { return overworld; }

    public PlayerList m_6846_() { return playerList; }

    public Commands getCommands() { return commands; }

    public File getWorldFolder() { return worldFolder; }

    /** The server console as a command source (permission 4, no player). */
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, null, 4); }

    public boolean isOp(String name) { return ops.contains(name.toLowerCase()); }

    public void op(String name) {
        ops.add(name.toLowerCase());
        var player = playerList.m_11255_(name);
        if (player != null) player.setPermissionLevel(4);
    }

    public void print(String line) { out.accept(line); }

    /** One server tick: START event, the overworld's clock, the players, END event. */
    public void tickServer() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        overworld.tick();
        for (var player : java.util.List.copyOf(playerList.m_11314_())) player.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** Writes the saved data and level.dat (clock and placed blocks). */
    public void saveAll() {
        overworld.m_8895_().save();
        CompoundTag level = new CompoundTag();
        level.m_128356_("Time", overworld.m_46467_());
        level.m_128356_("DayTime", overworld.m_46468_());
        ListTag blocks = new ListTag();
        for (Map.Entry<BlockPos, BlockState> e : overworld.getBlocks().entrySet()) {
            CompoundTag b = new CompoundTag();
            b.m_128356_("pos", e.getKey().asLong());
            b.m_128359_("id", ForgeRegistries.BLOCKS.getKey(e.getValue().getBlock()).toString());
            blocks.add(b);
        }
        level.m_128365_("Blocks", blocks);
        try {
            NbtIo.writeCompressed(level, new File(worldFolder, "level.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The players leave (as when a client quits its world), ServerStoppingEvent, then everything is saved. */
    public void stop() {
        for (var player : java.util.List.copyOf(playerList.m_11314_())) playerList.remove(player);
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        saveAll();
    }

    private CompoundTag readLevelDat() {
        File file = new File(worldFolder, "level.dat");
        worldFolder.mkdirs();
        if (!file.exists()) return new CompoundTag();
        try {
            return NbtIo.readCompressed(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Removes the section-sign formatting codes (e.g. "§a") from chat text. */
    public static String stripFormatting(String text) {
        return text.replaceAll("§.", "");
    }
}
