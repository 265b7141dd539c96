// Stand-in for Minecraft 1.20.1 net.minecraft.world.Container: only the members TelreTro calls.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int m_6643_();

    ItemStack m_8020_(int slot);

    void setItem(int slot, ItemStack stack);
}
