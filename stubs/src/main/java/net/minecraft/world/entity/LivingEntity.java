// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.LivingEntity: a link in the player's class chain.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(Level level, UUID uuid) { super(level, uuid); }
}
