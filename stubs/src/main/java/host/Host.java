// The host's part, standing in for Minecraft and Forge: loads the mod as FML does in outline, runs its integrated server
// in a world folder, and drives the local client (its player and open screen). The console and the tests call this.
package host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

public class Host {
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private static final Map<String, Integer> KEYS = Map.of("escape", 256, "enter", 257, "tab", 258, "backspace", 259,
            "delete", 261, "right", 262, "left", 263, "down", 264, "up", 265, "space", 32);
    private static String modId;

    private final MinecraftServer server;
    private int mouseX, mouseY;

    /** Loads the mod (once per JVM) and starts its server in the world folder; printed lines go to out. */
    public Host(File worldFolder, Consumer<String> out) {
        loadMod();
        server = new MinecraftServer(worldFolder, out);
        server.start();
    }

    public static String modId() { return modId; }

    public MinecraftServer server() { return server; }

    /** FML in outline: mod id from mods.toml, the @Mod class built with its context, registries, common and client setup. */
    private static synchronized void loadMod() {
        if (modId != null) return;
        Bootstrap.bootStrap();
        URL toml = Host.class.getResource("/META-INF/mods.toml");
        if (toml == null) throw new IllegalStateException("No META-INF/mods.toml on the classpath");
        try (InputStream in = toml.openStream()) {
            Matcher m = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!m.find()) throw new IllegalStateException("mods.toml names no modId");
            String id = m.group(1);
            Language.getInstance().load(id);
            EventBus modBus = new EventBus();
            findModClass(Path.of(toml.toURI()).getParent().getParent(), id)
                    .getConstructor(FMLJavaModLoadingContext.class).newInstance(new FMLJavaModLoadingContext(modBus));
            for (IForgeRegistry<?> registry : ForgeRegistries.all()) modBus.post(new RegisterEvent(registry));
            modBus.post(new FMLCommonSetupEvent());
            modBus.post(new FMLClientSetupEvent());
            modId = id;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException | URISyntaxException e) {
            throw new IllegalStateException("Cannot load the mod", e);
        }
    }

    /** The class under root annotated @Mod(id), found as FML's scan finds it. */
    private static Class<?> findModClass(Path root, String id) throws IOException, ClassNotFoundException {
        byte[] marker = "Lnet/minecraftforge/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
        List<Path> candidates = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path p : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                if (contains(Files.readAllBytes(p), marker)) candidates.add(p);
            }
        }
        for (Path p : candidates) {
            String name = root.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
            Class<?> c = Class.forName(name, false, Host.class.getClassLoader());
            Mod mod = c.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(id)) return c;
        }
        throw new IllegalStateException("No @Mod(\"" + id + "\") class under " + root);
    }

    private static boolean contains(byte[] data, byte[] marker) {
        outer:
        for (int i = 0; i <= data.length - marker.length; i++) {
            for (int j = 0; j < marker.length; j++) if (data[i + j] != marker[j]) continue outer;
            return true;
        }
        return false;
    }

    // ── Players ──────────────────────────────────────────────────────────

    private ServerPlayer player(String name) {
        ServerPlayer p = name == null ? Minecraft.m_91087_().getServerPlayer() : server.m_6846_().m_11255_(name);
        if (p == null) throw new IllegalArgumentException(name == null ? "No player has joined yet" : "No player named " + name + " is online");
        return p;
    }

    /** A player logs in at the spawn point; the first one is the local client's. */
    public ServerPlayer join(String name) {
        if (server.m_6846_().m_11255_(name) != null) throw new IllegalArgumentException(name + " is already online");
        return server.m_6846_().placeNewPlayer(name, p -> {
            p.setPos(0.5, 64, 0.5);
            if (Minecraft.m_91087_().f_91074_ == null) Minecraft.m_91087_().setPlayer(server, p);
        });
    }

    public void leave(String name) {
        ServerPlayer p = player(name);
        boolean local = p.isLocal();
        server.m_6846_().remove(p);
        if (local) Minecraft.m_91087_().setPlayer(server, null);
    }

    /** The local client now plays as another online player. */
    public void switchTo(String name) {
        Minecraft.m_91087_().setPlayer(server, player(name));
    }

    public void op(String name) { server.op(name); }

    /** Runs a chat command typed by the player (null: the local player). */
    public void command(String name, String line) {
        ServerPlayer p = player(name);
        server.getCommands().performPrefixedCommand(new CommandSourceStack(server, p, p.getPermissionLevel()), line);
        Minecraft.m_91087_().syncMenu();
    }

    /** Runs a command at the server console (permission 4). */
    public void console(String line) {
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
    }

    /** Tab completions of a partly typed command, for the local player. */
    public List<String> suggest(String partial) {
        ServerPlayer p = player(null);
        String input = partial.startsWith("/") ? partial.substring(1) : partial;
        return server.getCommands().getDispatcher().getCompletionSuggestions(input,
                new CommandSourceStack(server, p, p.getPermissionLevel()));
    }

    public void give(String name, String itemId, int count) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(itemId));
        if (item == Items.f_41852_) throw new IllegalArgumentException("Unknown item " + itemId);
        player(name).m_150109_().m_150079_(new ItemStack(item, count));
        Minecraft.m_91087_().syncMenu();
    }

    /** The non-empty inventory slots as "slot N: Name xCount". */
    public List<String> inventory(String name) {
        Inventory inv = player(name).m_150109_();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_()) lines.add("slot " + i + ": " + s.m_41786_().getString() + " x" + s.m_41613_());
        }
        return lines;
    }

    // ── Blocks ───────────────────────────────────────────────────────────

    public void place(int x, int y, int z, String blockId) {
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(blockId));
        if (block == null) throw new IllegalArgumentException("Unknown block " + blockId);
        server.m_129783_().setBlock(new BlockPos(x, y, z), block.defaultBlockState());
    }

    /** The local player right-clicks the block. */
    public void use(int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = server.m_129783_().getBlockState(pos);
        if (state == null) throw new IllegalArgumentException("No block at " + x + " " + y + " " + z);
        state.getBlock().m_6227_(state, server.m_129783_(), pos, player(null), InteractionHand.MAIN_HAND, new BlockHitResult(pos));
    }

    // ── The open screen ──────────────────────────────────────────────────

    public Screen openScreen() { return Minecraft.m_91087_().f_91080_; }

    private Screen screenOrThrow() {
        Screen s = openScreen();
        if (s == null) throw new IllegalArgumentException("No screen is open");
        return s;
    }

    /** Renders the open screen once (mouse at the last click) and returns what was drawn, in order. */
    public List<GuiGraphics.Drawn> render() {
        GuiGraphics g = new GuiGraphics();
        screenOrThrow().m_88315_(g, mouseX, mouseY, 0f);
        return g.getDrawn();
    }

    /** The open screen as text: its title, then each thing drawn. */
    public String screen() {
        List<GuiGraphics.Drawn> drawn = render();
        StringBuilder sb = new StringBuilder("screen: " + MinecraftServer.stripFormatting(openScreen().getTitle().getString()));
        for (GuiGraphics.Drawn d : drawn) sb.append('\n').append("  ").append(d);
        return sb.toString();
    }

    /** A left click at a screen position (after a frame is drawn, as in the game). */
    public void click(int x, int y) {
        mouseX = x;
        mouseY = y;
        render();
        screenOrThrow().m_6375_(x, y, 0);
        Minecraft.m_91087_().syncMenu();
    }

    public void type(String text) {
        Screen s = screenOrThrow();
        for (char c : text.toCharArray()) s.m_5534_(c, 0);
        Minecraft.m_91087_().syncMenu();
    }

    public void key(String name) {
        Integer code = KEYS.get(name.toLowerCase());
        if (code == null) throw new IllegalArgumentException("Unknown key " + name + "; keys: " + KEYS.keySet());
        screenOrThrow().m_7933_(code, 0, 0);
        Minecraft.m_91087_().syncMenu();
    }

    public void close() { screenOrThrow().m_7379_(); }

    // ── Server life ──────────────────────────────────────────────────────

    public void tick(int n) {
        for (int i = 0; i < n; i++) server.tickServer();
        Minecraft.m_91087_().syncMenu();
    }

    /** Each creative tab: its id, title and items. */
    public List<String> creative() {
        List<String> lines = new ArrayList<>();
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB.getValues()) {
            lines.add(BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab) + ": " + tab.getDisplayName().getString());
            for (ItemStack s : tab.getDisplayItems()) lines.add("  " + s.m_41786_().getString());
        }
        return lines;
    }

    public void save() { server.saveAll(); }

    /** The client leaves, then the server stops and saves. */
    public void stop() {
        Minecraft.m_91087_().setPlayer(server, null);
        server.stop();
    }
}
