/*
 * Registers one creative-mode tab. Its title comes from a translation key, its icon is the bank
 * block item, and it lists all four block items. The item suppliers read from ModItems, so the tab
 * can be built only after items are registered.
 */
package com.telretro.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class ModCreativeTabs {

    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister
            .create(Registries.f_279569_, "telretro");

    public static final RegistryObject<CreativeModeTab> MARKET_TAB = TABS.register("market_tab",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.telretro"))
                    .m_257737_(() -> new ItemStack(ModItems.BANK_BLOCK_ITEM.get()))
                    .m_257501_((params, output) -> {
                        // Items appear in the tab in the order they are accepted here.
                        output.m_246326_(ModItems.BANK_BLOCK_ITEM.get());
                        output.m_246326_(ModItems.MARKET_BLOCK_ITEM.get());
                        output.m_246326_(ModItems.TREASURY_BLOCK_ITEM.get());
                        output.m_246326_(ModItems.CONTRIBUTION_BLOCK_ITEM.get());
                    })
                    .m_257652_());
}
