/*
 * Holds one market item's id, display name, category, base price and volatility in final fields;
 * the constructor sets each field once and the getters only return them, computing nothing.
 */
package com.telretro.market;

public class MarketItem {
    private final String itemId;
    private final String displayName;
    private final ItemCategory category;
    private final double basePrice;
    private final double volatility;

    /**
     * Arguments are stored exactly as given, so null names, a null category or negative prices are
     * accepted without checks.
     */
    public MarketItem(String itemId, String displayName, ItemCategory category, double basePrice, double volatility) {
        this.itemId = itemId;
        this.displayName = displayName;
        this.category = category;
        this.basePrice = basePrice;
        this.volatility = volatility;
    }

    public String getItemId() { return itemId; }
    public String getDisplayName() { return displayName; }
    public ItemCategory getCategory() { return category; }
    public double getBasePrice() { return basePrice; }
    public double getVolatility() { return volatility; }
}
