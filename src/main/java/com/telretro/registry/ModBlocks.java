/*
 * Declares the four mod blocks in a Forge deferred register under the "telretro" namespace. Each
 * is built from the same chain of block properties; the chains differ only in map colour and
 * strength values. The registry names here match those used in ModItems, so each block and its
 * item share an id.
 */
package com.telretro.registry;

import com.telretro.block.BankBlock;
import com.telretro.block.ContributionBlock;
import com.telretro.block.MarketBlock;
import com.telretro.block.TreasuryBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModBlocks {

    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS,
            "telretro");

    /**
     * Each supplier creates a fresh block when the registry fires; the RegistryObject then holds
     * that single instance.
     */
    public static final RegistryObject<Block> BANK_BLOCK = BLOCKS.register("bank_block",
            () -> new BankBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283757_)
                    .m_60913_(3.5f, 6.0f)
                    .m_60999_()
                    .m_60955_()));

    public static final RegistryObject<Block> MARKET_BLOCK = BLOCKS.register("market_block",
            () -> new MarketBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_)
                    .m_60913_(3.0f, 6.0f)
                    .m_60999_()
                    .m_60955_()));

    public static final RegistryObject<Block> TREASURY_BLOCK = BLOCKS.register("treasury_block",
            () -> new TreasuryBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283889_)
                    .m_60913_(4.0f, 8.0f)
                    .m_60999_()
                    .m_60955_()));

    public static final RegistryObject<Block> CONTRIBUTION_BLOCK = BLOCKS.register("contribution_block",
            () -> new ContributionBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283784_)
                    .m_60913_(3.0f, 6.0f)
                    .m_60999_()
                    .m_60955_()));
}
