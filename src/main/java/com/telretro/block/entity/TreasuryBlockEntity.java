/*
 * Gives the treasury block a block entity that can open a menu. The constructor takes its block
 * entity type from the mod registry. When a menu is requested, it builds a TreasuryMenu from the
 * window id, the player's inventory and a position-style field inherited from BlockEntity.
 */
package com.telretro.block.entity;

import com.telretro.menu.TreasuryMenu;
import com.telretro.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TreasuryBlockEntity extends BlockEntity implements MenuProvider {

    public TreasuryBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TREASURY_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("block.telretro.treasury_block");
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inv, Player player) {
        // A new TreasuryMenu is made on every call, and this entity keeps no reference to it.
        return new TreasuryMenu(id, inv, this.f_58858_);
    }
}
