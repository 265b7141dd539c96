/*
 * Registers the block entity types for the bank, market, treasury and contribution blocks under
 * the "telretro" namespace through a Forge deferred register. Each type pairs one block entity
 * constructor with one block from ModBlocks. The block is fetched inside the supplier, so it is
 * resolved only when the registry event fires, after blocks exist. BLOCK_ENTITIES must be
 * registered on the mod event bus for any of these entries to be created.
 */
package com.telretro.registry;

import com.telretro.block.entity.BankBlockEntity;
import com.telretro.block.entity.ContributionBlockEntity;
import com.telretro.block.entity.MarketBlockEntity;
import com.telretro.block.entity.TreasuryBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModBlockEntities {

    /**
     * The namespace gives ids such as telretro:bank_block_entity.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister
            .create(ForgeRegistries.BLOCK_ENTITY_TYPES, "telretro");

    /**
     * get() on a RegistryObject works only after registration has run, so callers must not resolve
     * it during class loading.
     */
    public static final RegistryObject<BlockEntityType<BankBlockEntity>> BANK_BLOCK_ENTITY = BLOCK_ENTITIES
            .register("bank_block_entity",
                    () -> BlockEntityType.Builder.m_155273_(BankBlockEntity::new,
                            ModBlocks.BANK_BLOCK.get())
                            .m_58966_(null));

    public static final RegistryObject<BlockEntityType<MarketBlockEntity>> MARKET_BLOCK_ENTITY = BLOCK_ENTITIES
            .register("market_block_entity",
                    () -> BlockEntityType.Builder.m_155273_(MarketBlockEntity::new,
                            ModBlocks.MARKET_BLOCK.get())
                            .m_58966_(null));

    public static final RegistryObject<BlockEntityType<TreasuryBlockEntity>> TREASURY_BLOCK_ENTITY = BLOCK_ENTITIES
            .register("treasury_block_entity",
                    () -> BlockEntityType.Builder.m_155273_(TreasuryBlockEntity::new,
                            ModBlocks.TREASURY_BLOCK.get())
                            .m_58966_(null));

    /**
     * As with the others, the block entity type is valid only for the one block passed to the
     * builder.
     */
    public static final RegistryObject<BlockEntityType<ContributionBlockEntity>> CONTRIBUTION_BLOCK_ENTITY = BLOCK_ENTITIES
            .register("contribution_block_entity",
                    () -> BlockEntityType.Builder.m_155273_(ContributionBlockEntity::new,
                            ModBlocks.CONTRIBUTION_BLOCK.get())
                            .m_58966_(null));
}
