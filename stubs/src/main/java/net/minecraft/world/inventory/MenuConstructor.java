// Stand-in for Minecraft 1.20.1 net.minecraft.world.inventory.MenuConstructor: only the members TelreTro calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface MenuConstructor {
    AbstractContainerMenu m_7208_(int containerId, Inventory inv, Player player);
}
