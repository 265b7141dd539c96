/*
 * Hooks a client-only setup step into the mod event bus. In that step, each of the four mod menu
 * types is paired with a lambda that builds its screen from the menu, the player inventory and the
 * title.
 */
package com.telretro;

import com.telretro.registry.ModMenuTypes;
import com.telretro.screen.BankScreen;
import com.telretro.screen.ContributionScreen;
import com.telretro.screen.MarketScreen;
import com.telretro.screen.TreasuryScreen;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public class ClientSetup {

    public static void init(IEventBus modBus) {
        // The double lambda means the listener is only built and added on Dist.CLIENT, so a
        // dedicated server never reaches ClientSetup::setup or the screen classes.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                modBus.addListener(ClientSetup::setup));
    }

    private static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers these pairings to the main thread instead of running them inside the
        // possibly parallel setup event.
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(ModMenuTypes.BANK_MENU.get(),
                    (menu, inv, title) -> new BankScreen(menu, inv, title));
            MenuScreens.m_96206_(ModMenuTypes.MARKET_MENU.get(),
                    (menu, inv, title) -> new MarketScreen(menu, inv, title));
            MenuScreens.m_96206_(ModMenuTypes.TREASURY_MENU.get(),
                    (menu, inv, title) -> new TreasuryScreen(menu, inv, title));
            MenuScreens.m_96206_(ModMenuTypes.CONTRIBUTION_MENU.get(),
                    (menu, inv, title) -> new ContributionScreen(menu, inv, title));
        });
    }
}
