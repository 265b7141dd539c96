/*
 * The market item categories, each holding the text that getDisplayName returns for showing it.
 */
package com.telretro.market;

public enum ItemCategory {
    ALL("All"),
    FOOD("Food"),
    ORE("Ore"),
    MOB_DROP("Mob Drops"),
    RARE("Rare");

    private final String displayName;

    ItemCategory(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() { return displayName; }
}
