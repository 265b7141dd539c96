// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.item.ItemEntity: a stack lying in the world.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

public record ItemEntity(ItemStack stack, BlockPos pos) {
}
