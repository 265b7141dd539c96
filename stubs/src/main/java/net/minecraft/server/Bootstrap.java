// Stand-in for Minecraft 1.20.1 net.minecraft.server.Bootstrap: registers air and the vanilla items TelreTro names
// (the list in vanilla_items.txt), before any mod loads.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public class Bootstrap {
    private static boolean done;

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft:air"), Items.f_41852_);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Bootstrap.class.getResourceAsStream("/vanilla_items.txt"), StandardCharsets.UTF_8))) {
            // Each id becomes a plain Item, not Minecraft's own class for it.
            in.lines().filter(l -> !l.isBlank() && !l.startsWith("#"))
                    .forEach(id -> ForgeRegistries.ITEMS.register(new ResourceLocation(id.trim()), new Item(new Item.Properties())));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
