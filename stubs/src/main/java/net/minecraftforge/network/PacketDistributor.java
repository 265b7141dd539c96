// Stand-in for Forge 47 net.minecraftforge.network.PacketDistributor: where a server packet goes.
package net.minecraftforge.network;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(p -> p.get().isLocal());
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(v -> Minecraft.m_91087_().f_91074_ != null);

    private final Function<Supplier<T>, Boolean> reachesLocalClient;

    private PacketDistributor(Function<Supplier<T>, Boolean> reachesLocalClient) {
        this.reachesLocalClient = reachesLocalClient;
    }

    public PacketTarget with(Supplier<T> arg) { return new PacketTarget(reachesLocalClient.apply(arg)); }

    public PacketTarget noArg() { return new PacketTarget(reachesLocalClient.apply(() -> null)); }

    /** The packet's destination: here, only whether the local client is among its receivers. */
    public record PacketTarget(boolean reachesLocalClient) {}
}
