// Stand-in for Minecraft 1.20.1 net.minecraft.world.inventory.MenuType: builds the client's copy of a menu.
package net.minecraft.world.inventory;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> {
    private final IContainerFactory<T> factory;

    /**
     * Takes the factory alone, unlike Minecraft's MenuType, which also takes feature flags.
     */
    public MenuType(IContainerFactory<T> factory) { this.factory = factory; }

    public T create(int containerId, Inventory inv, FriendlyByteBuf extraData) {
        return factory.create(containerId, inv, extraData);
    }
}
