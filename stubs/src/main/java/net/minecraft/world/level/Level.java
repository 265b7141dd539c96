// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.Level: placed blocks with their block entities, and time.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level {
    protected final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected final List<ItemEntity> droppedItems = new ArrayList<>();

    public abstract boolean m_5776_();

    public abstract long m_46467_();

    public abstract long m_46468_();

    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); }

    /**
     * An empty position gives null here; Minecraft returns an air state.
     */
    public BlockState getBlockState(BlockPos pos) { return blocks.get(pos); }

    public Map<BlockPos, BlockState> getBlocks() { return blocks; }

    /** Places the block, with a new block entity if the block has one. */
    public void setBlock(BlockPos pos, BlockState state) {
        blocks.put(pos, state);
        // Setting the same state again still replaces the block entity; Minecraft then leaves the
        // position untouched.
        blockEntities.remove(pos);
        if (state.getBlock() instanceof EntityBlock eb) {
            BlockEntity be = eb.m_142194_(pos, state);
            if (be != null) {
                be.setLevel(this);
                blockEntities.put(pos, be);
            }
        }
    }

    public void addDroppedItem(ItemEntity entity) { droppedItems.add(entity); }

    public List<ItemEntity> getDroppedItems() { return droppedItems; }
}
