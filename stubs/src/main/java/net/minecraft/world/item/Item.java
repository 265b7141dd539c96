// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.Item: only the members TelreTro calls.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {

    public Item(Item.Properties properties) {
    }

    @Override
    public Item asItem() { return this; }

    /**
     * Always 64, as the properties are dropped; Minecraft uses the stack size set in the item's
     * properties.
     */
    public int getMaxStackSize() { return 64; }

    /** "item.namespace.path", from the item's registry id. */
    public String getDescriptionId() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath();
    }

    public Component m_41466_() {
        return Component.m_237115_(getDescriptionId());
    }

    @Override
    public String toString() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? "unregistered item" : id.toString();
    }

    public static class Properties {
    }
}
