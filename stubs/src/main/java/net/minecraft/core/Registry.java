// Stand-in for Minecraft 1.20.1 net.minecraft.core.Registry: a type only (the registries are Forge's here).
package net.minecraft.core;

public interface Registry<T> {
}
