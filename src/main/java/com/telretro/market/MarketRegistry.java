/*
 * Keeps a fixed catalogue of market item definitions and derives from it the list of items
 * actually offered. Each definition holds an item id, display name, category, base price and
 * volatility. A static initializer fills the catalogue through add, which keeps only the first
 * definition of each id. init then filters the catalogue, dropping ids that the exact or suffix
 * blacklist excludes and ids the Forge item registry does not resolve, and publishes the survivors
 * as an unmodifiable list. getActiveItems, getByCategory and getById all read that published list,
 * so they return empty results until init has run, and catalogue order carries through to their
 * results.
 */
package com.telretro.market;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds only static state and static methods. The catalogue is built once at class load, while the
 * active list changes only when init runs.
 */
public class MarketRegistry
{
    /**
     * Holds every definition added at class load, in call order, with at most one per item id.
     * Nothing in this class removes from it, and only add and init read it.
     */
    private static final List<MarketItem> ALL_DEFINITIONS = new ArrayList<>();
    /**
     * Starts as an empty immutable list so readers get empty results rather than null before init.
     * init replaces the whole reference with a new list instead of changing this one in place.
     */
    private static List<MarketItem> activeItems = Collections.emptyList();

    // Each suffix rule catches an entire Minecraft category.
    // Any item whose ID ends with one of these is excluded.
    private static final List<String> ID_SUFFIX_BLACKLIST = List.of(
        "_spawn_egg", "_bucket", "_button", "_fence", "_fence_gate",
        "_slab", "_stairs", "_wall", "_door", "_trapdoor", "_sign",
        "_banner", "_bed", "_pressure_plate", "_torch", "_sapling",
        "_leaves", "_log", "_wood", "_planks", "_bark", "_carpet",
        "_wool", "_glass_pane", "_glass", "_pane", "_glazed_terracotta",
        "_terracotta", "_concrete", "_concrete_powder", "_bricks",
        "_pillar", "_block"
    );

    // Specific items that should never appear in the market.
    private static final Set<String> EXACT_BLACKLIST = Set.of(
        // Buckets & containers
        "minecraft:bucket", "minecraft:water_bucket", "minecraft:lava_bucket",
        "minecraft:milk_bucket", "minecraft:powder_snow_bucket",
        // Torches and basic materials
        "minecraft:torch", "minecraft:soul_torch", "minecraft:redstone_torch",
        "minecraft:stick", "minecraft:string",
        // Common blocks
        "minecraft:dirt", "minecraft:sand", "minecraft:gravel",
        "minecraft:cobblestone", "minecraft:stone", "minecraft:oak_log",
        "minecraft:oak_planks", "minecraft:glass",
        // Crafting stations and basic oak building pieces
        "minecraft:crafting_table", "minecraft:furnace", "minecraft:chest",
        "minecraft:oak_door", "minecraft:oak_fence", "minecraft:oak_slab",
        "minecraft:oak_stairs",
        // Dragon's breath
        "minecraft:dragon_breath"
    );

    /**
     * Returns true when the id is in the exact list, ends with any listed suffix, or contains
     * spawn_egg anywhere; otherwise it returns false. The suffixes include their leading
     * underscore, so minecraft:oak_slab matches _slab. minecraft:glass does not match _glass, so
     * only the exact list catches it. Overlapping suffixes such as _glass_pane and _pane need no
     * ordering, because any single match returns at once.
     */
    public static boolean isBlacklisted(String itemId)
    {
        // Lookups in a Set.of set throw NullPointerException for a null argument, so callers must
        // pass a non-null id.
        if (EXACT_BLACKLIST.contains(itemId)) return true;
        for (String suffix : ID_SUFFIX_BLACKLIST)
        {
            // Matching is case sensitive and runs against the full namespaced id string.
            if (itemId.endsWith(suffix)) return true;
        }
        // Spawn eggs have a distinct ID pattern: modid:entity_spawn_egg
        if (itemId.contains("spawn_egg")) return true;
        // Reaching here means no rule matched. For example, minecraft:diamond is not listed and
        // ends with none of the suffixes.
        return false;
    }

    /**
     * Appends a definition unless one with the same id already exists. The first add for an id
     * wins, and later calls with that id are ignored whatever their name, category or values. The
     * check is a linear scan, so building the catalogue costs time quadratic in its size, paid
     * once at class load.
     */
    private static void add(String id, String name, ItemCategory cat, double price, double volatility)
    {
        for (MarketItem existing : ALL_DEFINITIONS)
        {
            // Uses exact string equality, so ids that differ only in letter case count as
            // different.
            if (existing.getItemId().equals(id)) return;
        }
        // The integer prices and volatilities written in the calls below widen to double at this
        // point.
        ALL_DEFINITIONS.add(new MarketItem(id, name, cat, price, volatility));
    }
    
    /**
     * Runs once when the class is first loaded, before any method can read the catalogue, so init
     * always sees the full list. Definitions from other namespaces are kept here whether or not
     * those items exist at runtime, and init drops the ones the item registry cannot resolve. The
     * call order here becomes the order of the active list and of every filtered result.
     */
    static
    {
        //FOOD
        add("minecraft:wheat",                  "Wheat",          ItemCategory.FOOD,   2,   0.5);
        add("minecraft:bread",                  "Bread",          ItemCategory.FOOD,   7,   0.5);
        add("minecraft:carrot",                 "Carrot",         ItemCategory.FOOD,   3,   0.6);
        add("minecraft:potato",                 "Potato",         ItemCategory.FOOD,   2,   0.5);
        add("minecraft:baked_potato",           "Baked Potato",   ItemCategory.FOOD,   4,   0.5);
        add("minecraft:apple",                  "Apple",          ItemCategory.FOOD,   4,   0.6);
        add("minecraft:golden_apple",           "Golden Apple",   ItemCategory.FOOD, 80,  1.4);
        add("minecraft:cookie",                 "Cookie",         ItemCategory.FOOD,   1,   0.5);
        add("minecraft:melon_slice",            "Melon Slice",    ItemCategory.FOOD,   2,   0.5);
        add("minecraft:pumpkin_pie",            "Pumpkin Pie",    ItemCategory.FOOD,   7,   0.7);
        add("minecraft:cake",                   "Cake",           ItemCategory.FOOD, 18, 1.1);
        add("minecraft:honey_bottle",           "Honey Bottle",   ItemCategory.FOOD, 10, 0.8);
        add("minecraft:mushroom_stew",          "Mushroom Stew",  ItemCategory.FOOD, 8, 0.8);
        add("minecraft:rabbit_stew",            "Rabbit Stew",    ItemCategory.FOOD, 14, 1.0);
        add("minecraft:beetroot",               "Beetroot",       ItemCategory.FOOD, 2, 0.5);
        add("minecraft:beetroot_soup",          "Beetroot Soup",  ItemCategory.FOOD, 8, 0.8);
        add("minecraft:sweet_berries",          "Sweet Berries",  ItemCategory.FOOD, 3, 0.6);
        add("minecraft:glow_berries",           "Glow Berries",   ItemCategory.FOOD, 5, 0.7);
        add("minecraft:cooked_beef",            "Steak",          ItemCategory.FOOD, 14, 1.0);
        add("minecraft:cooked_chicken",         "Cooked Chicken", ItemCategory.FOOD, 10, 0.9);
        add("minecraft:cooked_porkchop",        "Pork Chop",      ItemCategory.FOOD, 12, 0.9);
        add("minecraft:cooked_mutton",          "Cooked Mutton",  ItemCategory.FOOD, 10, 1.0);
        add("minecraft:cooked_rabbit",          "Cooked Rabbit",  ItemCategory.FOOD, 11, 1.0);
        add("minecraft:cooked_cod",             "Cooked Cod",     ItemCategory.FOOD, 8, 0.8);
        add("minecraft:cooked_salmon",          "Cooked Salmon",  ItemCategory.FOOD, 10, 0.9);
        add("minecraft:beef",                   "Raw Beef",       ItemCategory.FOOD, 5, 0.8);
        add("minecraft:chicken",                "Raw Chicken",    ItemCategory.FOOD, 4, 0.8);
        add("minecraft:porkchop",               "Raw Pork",       ItemCategory.FOOD, 4, 0.8);
        add("minecraft:cod",                    "Raw Cod",        ItemCategory.FOOD, 3, 0.7);
        add("minecraft:salmon",                 "Raw Salmon",     ItemCategory.FOOD, 4, 0.7);
        add("minecraft:tropical_fish",          "Tropical Fish",  ItemCategory.FOOD, 2, 1.0);
        //FARMER'S DELIGHT
        add("farmersdelight:rice",                      "Rice",                   ItemCategory.FOOD,  2,  0.5);
        add("farmersdelight:onion",                     "Onion",                  ItemCategory.FOOD,  3,  0.5);
        add("farmersdelight:tomato",                    "Tomato",                 ItemCategory.FOOD,  4,  0.6);
        add("farmersdelight:cabbage",                   "Cabbage",                ItemCategory.FOOD,  3,  0.5);
        add("farmersdelight:wild_berry",                "Wild Berry",             ItemCategory.FOOD,  5,  0.7);
        add("farmersdelight:wheat_flour",               "Wheat Flour",            ItemCategory.FOOD,  3,  0.5);
        add("farmersdelight:pie_crust",                 "Pie Crust",              ItemCategory.FOOD,  4,  0.6);
        add("farmersdelight:cooked_rice",               "Cooked Rice",            ItemCategory.FOOD,  5,  0.6);
        add("farmersdelight:steak_and_potatoes",        "Steak & Potatoes",       ItemCategory.FOOD, 28,  1.3);
        add("farmersdelight:roast_chicken",             "Roast Chicken",          ItemCategory.FOOD, 25,  1.3);
        add("farmersdelight:pasta_with_meatballs",      "Pasta w/ Meatballs",     ItemCategory.FOOD, 22,  1.2);
        add("farmersdelight:mushroom_rice",             "Mushroom Rice",          ItemCategory.FOOD, 16,  1.1);
        add("farmersdelight:vegetable_soup",            "Vegetable Soup",         ItemCategory.FOOD, 14,  1.0);
        add("farmersdelight:beef_stew",                 "Beef Stew",              ItemCategory.FOOD, 24,  1.3);
        add("farmersdelight:bacon_and_eggs",            "Bacon and Eggs",         ItemCategory.FOOD, 18,  1.2);
        add("farmersdelight:chicken_soup",              "Chicken Soup",           ItemCategory.FOOD, 18,  1.1);
        add("farmersdelight:fish_stew",                 "Fish Stew",              ItemCategory.FOOD, 16,  1.1);
        add("farmersdelight:honey_glazed_ham",          "Honey Glazed Ham",       ItemCategory.FOOD, 26,  1.3);
        add("farmersdelight:pumpkin_soup",              "Pumpkin Soup",           ItemCategory.FOOD, 14,  1.0);
        add("farmersdelight:barbecue_stick",            "Barbecue Stick",         ItemCategory.FOOD, 12,  1.1);
        add("farmersdelight:melon_juice",               "Melon Juice",            ItemCategory.FOOD,  8,  0.7);
        add("farmersdelight:apple_cider",               "Apple Cider",            ItemCategory.FOOD, 10,  0.9);
        add("farmersdelight:noodle_soup",               "Noodle Soup",            ItemCategory.FOOD, 16,  1.1);
        add("farmersdelight:mixed_salad",               "Mixed Salad",            ItemCategory.FOOD, 12,  1.0);
        add("farmersdelight:stuffed_potato",            "Stuffed Potato",         ItemCategory.FOOD, 10,  0.9);
        add("farmersdelight:squid_ink_pasta",           "Squid Ink Pasta",        ItemCategory.FOOD, 20,  1.2);
        add("farmersdelight:fried_egg",                 "Fried Egg",              ItemCategory.FOOD,  6,  0.7);
        add("farmersdelight:egg_sandwich",              "Egg Sandwich",           ItemCategory.FOOD, 10,  0.9);
        // Sits with the food entries but uses the alexsmobs namespace. Its category argument,
        // FOOD, decides where it is listed, and init keeps or drops it by the same registry check
        // as any other entry.
        add("alexsmobs:cachalot_whale_meat",            "Whale Meat",       ItemCategory.FOOD, 18,  1.2);

        //ORE
        add("minecraft:coal",                   "Coal",           ItemCategory.ORE,  2, 0.5);
        add("minecraft:charcoal",               "Charcoal",       ItemCategory.ORE,  2, 0.5);
        add("minecraft:raw_iron",               "Raw Iron",       ItemCategory.ORE,   6,  0.7);
        add("minecraft:iron_ingot",             "Iron Ingot",     ItemCategory.ORE, 10,  0.7);
        add("minecraft:iron_nugget",            "Iron Nugget",    ItemCategory.ORE,  1,  0.6);
        add("minecraft:raw_copper",             "Raw Copper",     ItemCategory.ORE,  2,  0.6);
        add("minecraft:copper_ingot",           "Copper Ingot",   ItemCategory.ORE,  4,  0.6);
        add("minecraft:raw_gold",               "Raw Gold",       ItemCategory.ORE, 15, 1.0);
        add("minecraft:gold_ingot",             "Gold Ingot",     ItemCategory.ORE, 25, 1.1);
        add("minecraft:gold_nugget",            "Gold Nugget",    ItemCategory.ORE,  3,  1.0);
        add("minecraft:redstone",               "Redstone",       ItemCategory.ORE,  4,  0.8);
        add("minecraft:lapis_lazuli",           "Lapis Lazuli",   ItemCategory.ORE,  6,  0.9);
        add("minecraft:quartz",                 "Nether Quartz",  ItemCategory.ORE,  5,  0.8);
        add("minecraft:amethyst_shard",         "Amethyst Shard", ItemCategory.ORE, 10, 1.0);
        add("minecraft:emerald",                "Emerald",        ItemCategory.ORE, 60,  1.4);
        add("minecraft:glowstone_dust",         "Glowstone Dust", ItemCategory.ORE,  8,  0.9);
        // These create ids become active only if the registry resolves them during init. Otherwise
        // they stay in the catalogue but are never offered.
        add("create:zinc_ingot",                "Zinc Ingot",     ItemCategory.ORE, 8, 0.8);
        add("create:brass_ingot",               "Brass Ingot",    ItemCategory.ORE, 18, 1.0);
        add("create:andesite_alloy",            "Andesite Alloy", ItemCategory.ORE, 6, 0.7);
        //RARE
        add("minecraft:diamond",                "Diamond",          ItemCategory.RARE, 250, 1.5);
        add("minecraft:heart_of_the_sea",       "Heart of the Sea", ItemCategory.RARE, 400, 1.8);
        add("apotheosis:resonant_core",         "Resonant Core",    ItemCategory.RARE, 500, 1.8);
        add("apotheosis:prismatic_web",         "Prismatic Web",    ItemCategory.RARE, 600, 1.9);
        add("apotheosis:boss_spawner",          "Boss Spawner",     ItemCategory.RARE, 800, 2.0);
        add("apotheosis:gem",                   "Apotheosis Gem",   ItemCategory.RARE, 300, 1.7);
        // ── Apotheosis utility ────
        add("apotheosis:vial_of_expulsion",             "Vial of Expulsion",        ItemCategory.RARE, 350,  1.7);
        add("apotheosis:vial_of_extraction",            "Vial of Extraction",       ItemCategory.RARE, 300,  1.7);
        add("apotheosis:sigil_of_socketing",            "Sigil of Socketing",       ItemCategory.RARE, 250,  1.6);
        add("apotheosis:sigil_of_withdrawal",           "Sigil of Withdrawal",      ItemCategory.RARE, 280,  1.7);
        //MOB DROP
        add("minecraft:string",                 "String",                   ItemCategory.MOB_DROP,  3, 0.6);
        add("minecraft:feather",                "Feather",                  ItemCategory.MOB_DROP,  3, 0.6);
        add("minecraft:leather",                "Leather",                  ItemCategory.MOB_DROP,  7, 0.7);
        add("minecraft:bone",                   "Bone",                     ItemCategory.MOB_DROP,  3, 0.5);
        add("minecraft:gunpowder",              "Gunpowder",                ItemCategory.MOB_DROP,  8, 0.9);
        add("minecraft:spider_eye",             "Spider Eye",               ItemCategory.MOB_DROP,  5, 0.8);
        add("minecraft:fermented_spider_eye",   "Ferm. Spider Eye",         ItemCategory.MOB_DROP, 12, 1.0);
        add("minecraft:slime_ball",             "Slime Ball",               ItemCategory.MOB_DROP, 10, 1.0);
        add("minecraft:ender_pearl",            "Ender Pearl",              ItemCategory.MOB_DROP, 30, 1.5);
        add("minecraft:blaze_rod",              "Blaze Rod",                ItemCategory.MOB_DROP, 25, 1.3);
        add("minecraft:blaze_powder",           "Blaze Powder",             ItemCategory.MOB_DROP, 13, 1.2);
        add("minecraft:ghast_tear",             "Ghast Tear",               ItemCategory.MOB_DROP, 45, 1.7);
        add("minecraft:magma_cream",            "Magma Cream",              ItemCategory.MOB_DROP, 14, 1.0);
        add("minecraft:phantom_membrane",       "Phantom Membrane",         ItemCategory.MOB_DROP, 20, 1.2);
        add("minecraft:rabbit_hide",            "Rabbit Hide",              ItemCategory.MOB_DROP, 5, 0.7);
        add("minecraft:rabbit_foot",            "Rabbit Foot",              ItemCategory.MOB_DROP, 25, 1.3);
        add("minecraft:ink_sac",                "Ink Sac",                  ItemCategory.MOB_DROP, 5, 0.7);
        add("minecraft:glow_ink_sac",           "Glow Ink Sac",             ItemCategory.MOB_DROP, 15, 1.0);
        add("minecraft:prismarine_shard",       "Prismarine Shard",         ItemCategory.MOB_DROP, 10, 0.9);
        add("minecraft:prismarine_crystals",    "Prismarine Crystals",      ItemCategory.MOB_DROP, 14, 1.0);
        add("minecraft:shulker_shell",          "Shulker Shell",            ItemCategory.MOB_DROP, 90, 1.8);
        add("minecraft:wither_skeleton_skull",  "Wither Skull",             ItemCategory.MOB_DROP,220, 1.9);
        add("minecraft:chorus_fruit",           "Chorus Fruit",             ItemCategory.MOB_DROP, 20, 1.0);
        add("minecraft:popped_chorus_fruit",    "Popped Chorus Fruit",      ItemCategory.MOB_DROP, 25, 1.0);
        add("minecraft:ender_eye",              "Eye of Ender",             ItemCategory.MOB_DROP, 50, 1.5);
        add("minecraft:experience_bottle",      "XP Bottle",                ItemCategory.MOB_DROP, 20, 1.1);
        add("minecraft:nautilus_shell",         "Nautilus Shell",           ItemCategory.MOB_DROP, 60, 1.5);
        add("minecraft:turtle_helmet",          "Turtle Helmet",            ItemCategory.MOB_DROP, 80, 1.4);
        add("minecraft:scute",                  "Scute",                    ItemCategory.MOB_DROP, 15, 1.1);

        // ── Apotheosis mob drops & materials ─────────────────
        add("apotheosis:enderian_pearl",                "Enderian Pearl",           ItemCategory.MOB_DROP, 60,  1.5);
        add("apotheosis:elder_guardian_eye",            "Elder Guardian Eye",       ItemCategory.MOB_DROP, 80,  1.6);
        add("apotheosis:wither_bone",                   "Wither Bone",              ItemCategory.MOB_DROP, 40,  1.4);
        add("apotheosis:wither_bone_meal",              "Wither Bone Meal",         ItemCategory.MOB_DROP, 15,  1.2);

        // ── Alex's Mobs materials & drops ─────────────────────────
        add("alexsmobs:straddler_drop",                 "Straddler Drop",           ItemCategory.MOB_DROP, 30,  1.3);
        add("alexsmobs:bone_serpent_part",              "Bone Serpent Part",        ItemCategory.MOB_DROP, 25,  1.3);
        add("alexsmobs:mimicube",                       "Mimicube",                 ItemCategory.MOB_DROP, 50,  1.5);
        add("alexsmobs:warped_mosco_wing",              "Mosco Wing",               ItemCategory.MOB_DROP, 35,  1.3);
        add("alexsmobs:fly_wing",                       "Fly Wing",                 ItemCategory.MOB_DROP, 20,  1.1);
        add("alexsmobs:centipede_claw",                 "Centipede Claw",           ItemCategory.MOB_DROP, 20,  1.2);
        // Placed among the mob drops but given the RARE category, so getByCategory(RARE) returns
        // it and getByCategory(MOB_DROP) does not. The argument decides, not the section.
        add("alexsmobs:soul_heart",                     "Soul Heart",               ItemCategory.RARE,  250,  1.7);
        add("alexsmobs:void_worm_pattern",              "Void Worm Pattern",        ItemCategory.RARE,  350,  1.8);
    }

    /**
     * Rebuilds the active list from the whole catalogue on every call, so calling it again yields
     * a fresh result rather than appending to the old one. It must run after the item registry is
     * filled, because any id not found there is dropped. For example, minecraft:iron_ingot passes
     * the blacklist and resolves in the registry, so it is added, while an id whose item is not
     * registered fails the lookup and is skipped.
     */
    public static void init()
    {
        // Built in a local list and published only at the end, so readers never see a partly
        // filled active list.
        List<MarketItem> active = new ArrayList<>();
        // Keeps the same id from entering the active list twice, separately from add's own check.
        // An id is marked seen only after it is accepted.
        Set<String> seen = new HashSet<>();

        for (MarketItem def : ALL_DEFINITIONS)
        {
            String id = def.getItemId();
            if (seen.contains(id)) continue;
            // The blacklist runs before the registry lookup, so an excluded id is never resolved
            // at all.
            if (isBlacklisted(id)) continue;

            // The namespace is the part before the colon and the path is the part after it. An id
            // with no colon is given the minecraft namespace.
            ResourceLocation loc = new ResourceLocation(id);
            Item item = ForgeRegistries.ITEMS.getValue(loc);
            // A null result and the Items.f_41852_ value are both treated as an unregistered item,
            // so either one skips the definition.
            if (item == null || item == Items.f_41852_) continue; // not registered

            // Adds the catalogue's own MarketItem instance, so the active list and the catalogue
            // share the same objects.
            active.add(def);
            seen.add(id);
        }

        // The wrapper is not a copy, but the local list is reachable nowhere else, so the
        // published list cannot change afterwards. Mutating calls on it throw
        // UnsupportedOperationException.
        activeItems = Collections.unmodifiableList(active);
    }

    /**
     * Returns whatever list is currently published: empty before init, read-only in every case.
     */
    public static List<MarketItem> getActiveItems() { return activeItems; }

    /**
     * For ALL it returns the shared active list itself. For any other category it builds a new
     * list on each call by a linear pass, keeping catalogue order. Stream.toList also yields an
     * unmodifiable list, so both paths give read-only results.
     */
    public static List<MarketItem> getByCategory(ItemCategory cat)
    {
        // No definition in the catalogue is given ALL as its own category, so filtering on it
        // would return nothing. That is why ALL is handled first.
        if (cat == ItemCategory.ALL) return activeItems;
        // A category with no active items gives an empty list, not null.
        return activeItems.stream().filter(i -> i.getCategory() == cat).toList();
    }

    /**
     * Searches the active items only. An id that is in the catalogue but was filtered out by init,
     * or any id asked for before init, gives an empty Optional. A null itemId matches nothing
     * because equals(null) is false, so it also gives an empty Optional.
     */
    public static Optional<MarketItem> getById(String itemId)
    {
        // init admits each id at most once, so at most one element can match, and findFirst stops
        // at the first match in catalogue order.
        return activeItems.stream().filter(i -> i.getItemId().equals(itemId)).findFirst();
    }
}
