// Stand-in for Minecraft 1.20.1 net.minecraft.world.BossEvent: only the members TelreTro calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    protected Component name;
    protected float progress = 1.0f;
    protected final BossBarColor color;
    protected final BossBarOverlay overlay;

    /**
     * Takes no UUID, unlike Minecraft's BossEvent, whose constructor takes the bar's UUID before
     * the name.
     */
    protected BossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    public Component getName() { return name; }

    public float getProgress() { return progress; }

    public void m_6456_(Component name) { this.name = name; }

    public void m_142711_(float progress) { this.progress = progress; }

    public enum BossBarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }

    public enum BossBarOverlay { PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20 }
}
