/*
 * Every test runs against a fresh Host in a JUnit temporary folder. start() joins Alice and Bob
 * and places the four mod blocks, and stop() shuts the server down. The helpers turn labels into
 * click coordinates by searching host.render(), read balances and set them through
 * PlayerWealthData, and count inventory items by name. The out list gathers host output across
 * restarts.
 */
package com.telretro;

import static org.junit.jupiter.api.Assertions.fail;

import com.telretro.data.PlayerWealthData;

import host.Host;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics.Drawn;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the mod's server in a temporary world with Alice (the local client) and Bob online, through the host API. */
abstract class HostTestBase {
    /**
     * These are x positions for the four blocks placed at y 64, z 0. use(x) right-clicks the block
     * at the same spot.
     */
    static final int BANK_X = 1, MARKET_X = 2, TREASURY_X = 3, CONTRIBUTION_X = 4;

    @TempDir
    Path world;
    Host host;
    /**
     * The list receives every line the host writes, such as drop and console notes, and tests read
     * it from the end.
     */
    final List<String> out = new ArrayList<>();
    ServerPlayer alice, bob;

    @BeforeEach
    void start() {
        host = new Host(world.toFile(), out::add);
        alice = host.join("Alice");
        bob = host.join("Bob");
        host.place(BANK_X, 64, 0, "telretro:bank_block");
        host.place(MARKET_X, 64, 0, "telretro:market_block");
        host.place(TREASURY_X, 64, 0, "telretro:treasury_block");
        host.place(CONTRIBUTION_X, 64, 0, "telretro:contribution_block");
    }

    @AfterEach
    void stop() {
        // The check covers a start() that failed before host was assigned.
        if (host != null) host.stop();
    }

    /** Stops the server and starts a new one in the same world folder; Alice and Bob join again. */
    void restart() {
        host.stop();
        host = new Host(world.toFile(), out::add);
        alice = host.join("Alice");
        bob = host.join("Bob");
    }

    MinecraftServer server() { return host.server(); }

    long balance(ServerPlayer p) { return PlayerWealthData.get(server()).getBalance(p.m_20148_()); }

    void setBalance(ServerPlayer p, long amount) { PlayerWealthData.get(server()).setBalance(p.m_20148_(), amount); }

    ItemStack stack(String itemId, int count) { return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(itemId)), count); }

    /**
     * Walks every slot index below m_6643_() and adds up the stacks whose m_41786_() string equals
     * itemName. A matching item split across slots is therefore counted in full.
     */
    int count(ServerPlayer p, String itemName) {
        Inventory inv = p.m_150109_();
        int n = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && s.m_41786_().getString().equals(itemName)) n += s.m_41613_();
        }
        return n;
    }

    String lastMessage(ServerPlayer p) {
        List<String> m = p.getMessages();
        // Returns "" when the player has no messages, so tests compare against a string instead of
        // failing on an empty list.
        return m.isEmpty() ? "" : m.get(m.size() - 1);
    }

    void use(int x) { host.use(x, 64, 0); }

    /** Everything the open screen draws, one line each. */
    String screen() { return host.screen(); }

    /** Clicks the n-th thing labelled label: buttons "[label]" first, then (topmost first) texts "\"label\"", edit box hints and items. */
    void click(String label, int n) {
        // render() is called twice, once for buttons and once for everything else. The non-buttons
        // are reversed so that the thing drawn last, which is on top, is matched first.
        List<Drawn> drawn = new ArrayList<>(host.render().stream().filter(d -> d.kind().equals("button")).toList());
        List<Drawn> others = new ArrayList<>(host.render().stream().filter(d -> !d.kind().equals("button")).toList());
        java.util.Collections.reverse(others);
        drawn.addAll(others);
        int seen = 0;
        for (Drawn d : drawn) {
            // endsWith lets a text line carry a prefix before the quoted label, such as a "[Buy]
            // [inactive]" style decoration.
            boolean match = d.text().equals("[" + label + "]") || d.text().endsWith("\"" + label + "\"")
                    || (d.kind().equals("item") && d.text().equals(label));
            // seen increments only on matches, because a non-match short-circuits first. The first
            // n matches are skipped: with n = 1 the second match is clicked.
            if (!match || seen++ < n) continue;
            // A drawn thing with no reported size is treated as 6 wide per character and 8 high.
            // The click lands at the middle of that box.
            int w = d.width() > 0 ? d.width() : label.length() * 6;
            int h = d.height() > 0 ? d.height() : 8;
            host.click(d.x() + w / 2, d.y() + h / 2);
            return;
        }
        // The failure message prints the whole screen so the missing label can be found.
        fail("Nothing labelled " + label + " (#" + n + ") on screen:\n" + screen());
    }

    void click(String label) { click(label, 0); }

    /** Clicks the n-th edit box and replaces its text. */
    void fill(int n, String text) {
        // orElseThrow fails the test when fewer than n + 1 edit boxes are drawn.
        Drawn box = host.render().stream().filter(d -> d.kind().equals("editbox")).skip(n).findFirst().orElseThrow();
        host.click(box.x() + 2, box.y() + 2);
        // 40 backspaces clear at most 40 existing characters before the new text is typed.
        for (int i = 0; i < 40; i++) host.key("backspace");
        host.type(text);
    }
}
