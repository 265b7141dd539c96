/*
 * Registers a BlockItem for each of the four mod blocks, with default item properties and the same
 * name as its block. Each supplier calls get() on the block's RegistryObject, so the blocks must
 * be registered before these items; Forge registers blocks before items.
 */
package com.telretro.registry;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModItems {

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS,
            "telretro");

    /**
     * Sharing the block's name gives the item the same id, for example telretro:bank_block.
     */
    public static final RegistryObject<Item> BANK_BLOCK_ITEM = ITEMS.register("bank_block",
            () -> new BlockItem(ModBlocks.BANK_BLOCK.get(), new Item.Properties()));

    public static final RegistryObject<Item> MARKET_BLOCK_ITEM = ITEMS.register("market_block",
            () -> new BlockItem(ModBlocks.MARKET_BLOCK.get(), new Item.Properties()));

    public static final RegistryObject<Item> TREASURY_BLOCK_ITEM = ITEMS.register("treasury_block",
            () -> new BlockItem(ModBlocks.TREASURY_BLOCK.get(), new Item.Properties()));

    /**
     * Default properties keep the usual stack size and no special rarity or durability.
     */
    public static final RegistryObject<Item> CONTRIBUTION_BLOCK_ITEM = ITEMS.register("contribution_block",
            () -> new BlockItem(ModBlocks.CONTRIBUTION_BLOCK.get(), new Item.Properties()));
}
