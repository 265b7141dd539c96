// Stand-in for Forge 47 net.minecraftforge.network.simple.SimpleChannel: each packet is encoded to bytes, decoded and
// handled, between the local client and the integrated server. Packets to players without a client here are only encoded.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Codec<M>(BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                            BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}

    private final ResourceLocation name;
    private final Map<Class<?>, Codec<?>> codecs = new HashMap<>();
    private final Map<Integer, Class<?>> ids = new HashMap<>();

    public SimpleChannel(ResourceLocation name) { this.name = name; }

    public <MSG> void registerMessage(int index, Class<MSG> type, BiConsumer<MSG, FriendlyByteBuf> encoder,
                                      Function<FriendlyByteBuf, MSG> decoder,
                                      BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {
        if (ids.putIfAbsent(index, type) != null) throw new IllegalStateException("Duplicate packet id " + index + " on " + name);
        codecs.put(type, new Codec<>(encoder, decoder, handler));
    }

    /** From the local client to the server: handled with the local player as sender. */
    public <MSG> void sendToServer(MSG msg) {
        deliver(msg, Minecraft.m_91087_().getServerPlayer(), true);
    }

    /** From the server: handled on the local client when it is a receiver. */
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG msg) {
        deliver(msg, null, target.reachesLocalClient());
    }

    @SuppressWarnings("unchecked")
    private <MSG> void deliver(MSG msg, ServerPlayer sender, boolean handle) {
        Codec<MSG> codec = (Codec<MSG>) codecs.get(msg.getClass());
        if (codec == null) throw new IllegalStateException("Unregistered packet " + msg.getClass().getName() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        codec.encoder().accept(msg, buf);
        if (!handle) return;
        MSG decoded = codec.decoder().apply(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Packet " + msg.getClass().getSimpleName() + " was larger than expected, found "
                    + buf.readableBytes() + " bytes extra");
        }
        NetworkEvent.Context context = new NetworkEvent.Context(sender);
        codec.handler().accept(decoded, () -> context);
    }
}
