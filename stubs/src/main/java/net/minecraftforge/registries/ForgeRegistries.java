// Stand-in for Forge 47 net.minecraftforge.registries.ForgeRegistries: only the registries TelreTro uses.
package net.minecraftforge.registries;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = new ForgeRegistry<>(key("block"), null);
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>(key("item"), () -> Items.f_41852_);
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = new ForgeRegistry<>(key("block_entity_type"), null);
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = new ForgeRegistry<>(key("menu"), null);

    /** Every registry, in the order Forge fills them. */
    public static List<IForgeRegistry<?>> all() {
        // Forge's ForgeRegistries has no such method; this stub adds it and includes the vanilla
        // creative-tab registry alongside its own four.
        return List.of(BLOCKS, ITEMS, BLOCK_ENTITY_TYPES, MENU_TYPES, BuiltInRegistries.CREATIVE_MODE_TAB);
    }

    private static <T> ResourceKey<Registry<T>> key(String name) {
        return ResourceKey.createRegistryKey(new ResourceLocation(name));
    }
}
