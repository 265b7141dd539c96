/*
 * Registers the menu types for the bank, market, treasury and contribution screens under the
 * "telretro" namespace. IForgeMenuType.create builds each type so the client side can construct
 * its menu from extra buffer data sent when the server opens it. Each menu class therefore needs a
 * constructor taking a window id, the player's inventory and that buffer.
 */
package com.telretro.registry;

import com.telretro.menu.BankMenu;
import com.telretro.menu.ContributionMenu;
import com.telretro.menu.MarketMenu;
import com.telretro.menu.TreasuryMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModMenuTypes {

    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES,
            "telretro");

    /**
     * The constructor reference must match the window id, inventory and buffer signature, or the
     * type will not compile.
     */
    public static final RegistryObject<MenuType<BankMenu>> BANK_MENU = MENUS.register("bank_menu",
            () -> IForgeMenuType.create(BankMenu::new));

    public static final RegistryObject<MenuType<MarketMenu>> MARKET_MENU = MENUS.register("market_menu",
            () -> IForgeMenuType.create(MarketMenu::new));

    public static final RegistryObject<MenuType<TreasuryMenu>> TREASURY_MENU = MENUS.register("treasury_menu",
            () -> IForgeMenuType.create(TreasuryMenu::new));

    /**
     * The contribution menu is created the same way as the other three.
     */
    public static final RegistryObject<MenuType<ContributionMenu>> CONTRIBUTION_MENU = MENUS.register("contribution_menu",
            () -> IForgeMenuType.create(ContributionMenu::new));
}
