// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.Entity: only the members TelreTro calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public abstract class Entity {
    private final UUID uuid;
    protected Level level;
    private double x, y, z;

    /**
     * Takes the UUID as given, unlike Minecraft's Entity, which takes an entity type and the level
     * and picks a random UUID itself.
     */
    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public UUID m_20148_() { return uuid; }

    public Level m_9236_() { return level; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public abstract Component m_7755_();

    /** Entities other than server players ignore messages. */
    public void m_213846_(Component message) {
    }
}
