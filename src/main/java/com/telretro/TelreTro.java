/*
 * Mod entry point: the constructor attaches the block, block-entity, item, menu and creative-tab
 * registers to the mod bus. It then subscribes the price-tick handler, the player-event handler
 * and command registration to the global Forge bus, and passes the mod bus to client setup.
 * Network and market initialisation wait for common setup.
 */
package com.telretro;

import com.telretro.command.MarketCommands;
import com.telretro.handler.PlayerEventHandler;
import com.telretro.handler.PriceTickHandler;
import com.telretro.market.MarketRegistry;
import com.telretro.network.ModNetwork;
import com.telretro.registry.ModBlockEntities;
import com.telretro.registry.ModBlocks;
import com.telretro.registry.ModCreativeTabs;
import com.telretro.registry.ModItems;
import com.telretro.registry.ModMenuTypes;
import com.mojang.logging.LogUtils;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(TelreTro.MOD_ID)
public class TelreTro {
    public static final String MOD_ID = "telretro";
    public static final Logger  LOGGER  = LogUtils.getLogger();

    public TelreTro(FMLJavaModLoadingContext context) {
        IEventBus modBus = context.getModEventBus();

        // DeferredRegister entries only come into being when the mod bus fires its registry
        // events, so each register must be attached during construction.
        ModBlocks.BLOCKS.register             (modBus);
        ModBlockEntities.BLOCK_ENTITIES.register (modBus);
        ModItems.ITEMS.register               (modBus);
        ModMenuTypes.MENUS.register           (modBus);
        ModCreativeTabs.TABS.register         (modBus);

        modBus.addListener(this::commonSetup);

        MinecraftForge.EVENT_BUS.register(new PriceTickHandler());
        MinecraftForge.EVENT_BUS.register(new PlayerEventHandler());
        MinecraftForge.EVENT_BUS.addListener(this::onRegisterCommands);
        MinecraftForge.EVENT_BUS.addListener(this::onServerStarting);

        // Client-only: register menu screen factories
        ClientSetup.init(modBus);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork runs the lambda on the main thread after parallel setup, and the channel is
        // registered before the market registry initialises.
        event.enqueueWork(() -> {
            ModNetwork.register();
            MarketRegistry.init();
        });
    }

    private void onServerStarting(ServerStartingEvent event) {}

    private void onRegisterCommands(RegisterCommandsEvent event) {
        MarketCommands.register(event.getDispatcher());
    }
}
