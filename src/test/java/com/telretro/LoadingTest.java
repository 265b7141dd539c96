/*
 * Checks what the mod registers once the server is up: its blocks, items and block entity type in
 * the Forge registries, the creative tab listing, and which items MarketRegistry activates or
 * blacklists.
 */
package com.telretro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telretro.market.MarketItem;
import com.telretro.market.MarketRegistry;
import com.telretro.registry.ModBlocks;
import com.telretro.registry.ModItems;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

class LoadingTest extends HostTestBase {

    @Test
    void modLoadsItsRegistriesAndOnlyVanillaMarketItems() {
        assertEquals(ModBlocks.MARKET_BLOCK.get(), ForgeRegistries.BLOCKS.getValue(new ResourceLocation("telretro:market_block")));
        assertEquals(ModItems.BANK_BLOCK_ITEM.get(), ForgeRegistries.ITEMS.getValue(new ResourceLocation("telretro:bank_block")));
        assertNotNull(ForgeRegistries.BLOCK_ENTITY_TYPES.getValue(new ResourceLocation("telretro:treasury_block_entity")));
        List<MarketItem> active = MarketRegistry.getActiveItems();
        assertFalse(active.isEmpty());
        // Every active market item has a minecraft: id, and an id from another mod is absent.
        assertTrue(active.stream().allMatch(i -> i.getItemId().startsWith("minecraft:")));
        assertTrue(MarketRegistry.getById("farmersdelight:tomato").isEmpty());
    }

    @Test
    void creativeTabHasTitleAndTheFourBlocks() {
        // host.creative() returns the tab line first and then one indented line per block, in tab
        // order.
        assertEquals(List.of("telretro:market_tab: TelreTro Economy", "  Bank", "  Market", "  Treasury", "  Contribution Block"),
                host.creative());
    }

    @Test
    void blacklistNamesTheItemsLeftOut() {
        // Sticks, slabs and spawn eggs are blacklisted while diamond is not.
        assertTrue(MarketRegistry.isBlacklisted("minecraft:stick"));
        assertTrue(MarketRegistry.isBlacklisted("minecraft:oak_slab"));
        assertTrue(MarketRegistry.isBlacklisted("minecraft:zombie_spawn_egg"));
        assertFalse(MarketRegistry.isBlacklisted("minecraft:diamond"));
    }
}
