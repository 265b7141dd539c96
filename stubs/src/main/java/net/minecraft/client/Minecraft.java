// Stand-in for Minecraft 1.20.1 net.minecraft.client.Minecraft: the client joined to the integrated server; no window.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class Minecraft {
    public static final int GUI_WIDTH = 960;
    public static final int GUI_HEIGHT = 540;
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public Screen f_91080_;
    public final Font font = new Font();
    private MinecraftServer server;

    public static Minecraft m_91087_() { return INSTANCE; }

    public MinecraftServer getSingleplayerServer() { return server; }

    /** The server's player for the local client, or null. */
    public ServerPlayer getServerPlayer() {
        return f_91074_ == null || server == null ? null : server.m_6846_().m_11259_(f_91074_.m_20148_());
    }

    /** The client now plays as the given server player (or leaves the world when null). */
    public void setPlayer(MinecraftServer server, ServerPlayer player) {
        if (f_91074_ != null) f_91074_.closeContainer();
        this.server = server;
        this.f_91073_ = player == null ? null : new ClientLevel(server.m_129783_());
        this.f_91074_ = player == null ? null : new LocalPlayer(f_91073_, player);
    }

    public void setScreen(Screen screen) {
        Screen old = f_91080_;
        f_91080_ = screen;
        if (old != null) old.removed();
        if (screen != null) screen.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    /** Builds the client menu from the extra data and opens its screen, then copies the slots over. */
    public void openMenu(AbstractContainerMenu serverMenu, FriendlyByteBuf extraData, Component title) {
        AbstractContainerMenu menu = serverMenu.getType().create(serverMenu.containerId, f_91074_.m_150109_(), extraData);
        f_91074_.f_36096_ = menu;
        setScreen(MenuScreens.create(menu, f_91074_.m_150109_(), title));
        syncMenu();
    }

    /** Copies the server menu's slots to the client menu, as the container sync does after each server action. */
    public void syncMenu() {
        ServerPlayer serverPlayer = getServerPlayer();
        if (serverPlayer != null && serverPlayer.f_36096_ != null && f_91074_.f_36096_ != null
                && serverPlayer.f_36096_.containerId == f_91074_.f_36096_.containerId) {
            serverPlayer.f_36096_.sendAllDataToRemote(f_91074_.f_36096_);
        }
    }

    /** A slot click: done by the server menu, then synced back. */
    public void handleSlotClick(int slotIndex, int button) {
        ServerPlayer serverPlayer = getServerPlayer();
        if (serverPlayer == null || serverPlayer.f_36096_ == null) return;
        serverPlayer.f_36096_.clicked(slotIndex, button);
        syncMenu();
    }
}
