// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.player.Player: only the members TelreTro calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory;
    public AbstractContainerMenu f_36096_;

    protected Player(Level level, GameProfile profile) {
        super(level, profile.getId());
        this.gameProfile = profile;
        this.inventory = new Inventory(this);
    }

    /** A second view of a player that shares his inventory (the client's LocalPlayer). */
    protected Player(Level level, GameProfile profile, Inventory shared) {
        super(level, profile.getId());
        this.gameProfile = profile;
        this.inventory = shared;
    }

    public Inventory m_150109_() { return inventory; }

    public GameProfile m_36316_() { return gameProfile; }

    @Override
    public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); }

    /** Drops the stack at the player's feet. */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_()) return null;
        // Lies at the block under the player's feet, unlike Minecraft, where the item spawns just
        // below eye level and is thrown off with a random motion.
        ItemEntity entity = new ItemEntity(stack.m_41777_(), new BlockPos((int) Math.floor(getX()), (int) Math.floor(getY()), (int) Math.floor(getZ())));
        level.addDroppedItem(entity);
        stack.m_41764_(0);
        return entity;
    }
}
