// Stand-in for Forge 47 net.minecraftforge.network.NetworkHooks: opens a menu on the server and its screen on the client.
package net.minecraftforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class NetworkHooks {
    /** The server menu from the provider; the local client builds its menu from the extra data (the pos). */
    public static void openScreen(ServerPlayer player, MenuProvider provider, BlockPos pos) {
        if (player.f_36096_ != null) player.closeContainer();
        int id = player.nextContainerCounter();
        AbstractContainerMenu menu = provider.m_7208_(id, player.m_150109_(), player);
        if (menu == null) return;
        player.f_36096_ = menu;
        if (!player.isLocal()) return;
        FriendlyByteBuf extraData = new FriendlyByteBuf();
        extraData.m_130064_(pos);
        Minecraft.m_91087_().openMenu(menu, extraData, provider.m_5446_());
    }
}
