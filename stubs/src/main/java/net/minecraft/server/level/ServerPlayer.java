// Stand-in for Minecraft 1.20.1 net.minecraft.server.level.ServerPlayer: a connected player, his messages and boss bars.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    private final List<String> messages = new ArrayList<>();
    private final Set<ServerBossEvent> bossBars = new LinkedHashSet<>();
    private int permissionLevel;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level; }

    public int getPermissionLevel() { return permissionLevel; }

    public void setPermissionLevel(int permissionLevel) { this.permissionLevel = permissionLevel; }

    /** The chat and system messages this player has received, formatting codes removed. */
    public List<String> getMessages() { return messages; }

    public Set<ServerBossEvent> getBossBars() { return bossBars; }

    @Override
    public void m_213846_(Component message) {
        String text = MinecraftServer.stripFormatting(message.getString());
        messages.add(text);
        f_8924_.print("[" + m_36316_().getName() + "] " + text);
    }

    /** Drops the stack at the player's feet, and shows what was dropped. */
    @Override
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        ItemEntity dropped = super.m_36176_(stack, includeThrowerName);
        if (dropped != null) f_8924_.print("[drop] " + m_36316_().getName() + ": " + dropped.stack().m_41786_().getString() + " x" + dropped.stack().m_41613_());
        return dropped;
    }

    /** True when this is the player of the local client. */
    public boolean isLocal() {
        return Minecraft.m_91087_().f_91074_ != null && Minecraft.m_91087_().f_91074_.m_20148_().equals(m_20148_());
    }

    void onBossBar(ServerBossEvent event, boolean shown) {
        if (shown) bossBars.add(event);
        else bossBars.remove(event);
        if (isLocal()) {
            f_8924_.print("[bossbar] " + MinecraftServer.stripFormatting(event.getName().getString())
                    + (shown ? " (" + Math.round(event.getProgress() * 100) + "%)" : " (removed)"));
        }
    }

    public int nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    /** Each tick the server closes a menu that is no longer valid (e.g. the player is too far away). */
    public void tick() {
        if (f_36096_ != null && !f_36096_.m_6875_(this)) closeContainer();
    }

    /** Closes the open menu, on the server and on this player's client. */
    public void closeContainer() {
        if (isLocal()) Minecraft.m_91087_().f_91074_.clientSideCloseContainer();
        if (f_36096_ != null) {
            f_36096_.m_6877_(this);
            f_36096_ = null;
        }
    }
}
