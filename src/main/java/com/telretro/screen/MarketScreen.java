/*
 * Draws a trading screen on top of a container menu with two views in one 460 by 276 panel. One
 * view is a paged, searchable price table of registered market items. The other is a Trade Post of
 * player listings. Row buttons are rebuilt by rebuildRows whenever the view, category, search text
 * or page changes. Prices, supply, demand, balance and listings are read from the object in
 * f_97732_ each time the background is drawn. Four hand-drawn popups are open while their state
 * field is set, and the render, click and Escape-key paths test them in the same order so the
 * topmost one takes precedence. Trades, listings and delists leave the screen as packets sent
 * through ModNetwork.CHANNEL to the server.
 */
package com.telretro.screen;

import com.telretro.data.PlayerListing;
import com.telretro.data.PlayerListingData;
import com.telretro.market.ItemCategory;
import com.telretro.market.MarketItem;
import com.telretro.market.MarketRegistry;
import com.telretro.market.PriceManager;
import com.telretro.menu.MarketMenu;
import com.telretro.network.ModNetwork;
import com.telretro.network.packet.BuyItemPacket;
import com.telretro.network.packet.BuyListingPacket;
import com.telretro.network.packet.CreateListingPacket;
import com.telretro.network.packet.DelistPacket;
import com.telretro.network.packet.SellItemPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Keeps only view selection, paging, popup input and hit-test coordinates in plain fields. Every
 * price, supply, demand, balance and listing value comes from calls on f_97732_ at the moment it
 * is needed, so nothing here caches market data between frames.
 */
public class MarketScreen extends AbstractContainerScreen<MarketMenu> {

    // ── Layout ──
    private static final int W = 460;
    /**
     * The popup layouts centre on these sizes, and the horizontal centre x + 230 used by every
     * popup is W / 2.
     */
    private static final int H = 276;
    private static final int PAD = 6;
    /**
     * Eight rows of ROW_H 20 starting at offset 78 end at offset 238, which leaves space above the
     * pager buttons placed at H - 18 = 258 and the page label at H - 14.
     */
    private static final int ITEMS_PER_PAGE = 8;
    private static final int ROW_H = 20;
    /**
     * Rows start two pixels below the header band, which is filled from offset 54 down to
     * ROWS_START_Y - 2.
     */
    private static final int ROWS_START_Y = 78;

    // Market columns
    private static final int COL_ICON_X = PAD;
    private static final int COL_NAME_X = PAD + 18;
    /**
     * The *_R values are right edges for text drawn by drawRA, so prices and percentages of any
     * width end at the same x within each column.
     */
    private static final int COL_BUY_R = 192;
    private static final int COL_SELL_R = 240;
    private static final int COL_1D_R = 295;
    private static final int COL_3D_R = 345;
    private static final int COL_7D_R = 395;
    private static final int COL_BTN_X = 400;
    /**
     * Buy sits at 400 and Sell at 430, each 28 wide, so Sell ends at 458, inside the 460-wide
     * panel and its 1 px border.
     */
    private static final int COL_BTN2_X = 400 + 30;
    private static final int BTN_W = 28;
    private static final int BTN_H = 13;

    // Trade Post columns
    private static final int TP_ICON_X = PAD;
    private static final int TP_NAME_X = PAD + 18;
    private static final int TP_NAME_MAX = 130;
    /**
     * Trade Post right edges for the price, quantity and countdown text, all fed to drawRA like
     * the market columns.
     */
    private static final int TP_PRICE_R = 230;
    private static final int TP_QTY_R = 270;
    private static final int TP_EXPIRES_R = 360;
    /**
     * Delist and Buy buttons in Trade Post rows start at 364 and are 50 wide, ending at 414.
     */
    private static final int TP_BTN_X = 364;
    private static final int TP_BTN_W = 50;
    private static final int TP_BTN_H = 13;

    // ── Colours ──
    private static final int COL_BG = 0xFF1A1A2E;
    private static final int COL_PANEL = 0xFF16213E;
    private static final int COL_BORDER = 0xFF0F3460;
    private static final int COL_GOLD = 0xFFFFD700;
    private static final int COL_WHITE = 0xFFFFFFFF;
    private static final int COL_BLUE = 0xFF88CCFF;
    private static final int COL_YELLOW = 0xFFFFCC44;
    private static final int COL_GREEN = 0xFF44FF88;
    private static final int COL_RED = 0xFFFF5555;
    private static final int COL_GRAY = 0xFF888888;
    private static final int COL_LGRAY = 0xFFAAAAAA;
    private static final int COL_PURPLE = 0xFFCC88FF;
    /**
     * Colours are ARGB ints with alpha in the top byte. COL_PURPLE_GLOW uses alpha 0x33 so the
     * rare-row tint lets the panel show through.
     */
    private static final int COL_PURPLE_GLOW = 0x33882299;
    private static final int COL_TEAL = 0xFF44DDCC;

    // ── State ──
    private boolean tradePostActive = false;
    /**
     * The search query is matched only within this category's list, so switching category keeps
     * the search text but filters a different set.
     */
    private ItemCategory currentCategory = ItemCategory.ALL;
    /**
     * The market page and tpPage are separate counters, so each view keeps its own page while the
     * other is shown.
     */
    private int currentPage = 0;
    private String searchQuery = "";
    /**
     * Cleared at the start of each background pass and set again by drawMarketRows when the cursor
     * is over a market row; the tooltip reads it afterwards in the same frame.
     */
    private MarketItem hoveredItem = null;

    /**
     * Both row lists are emptied and their buttons removed from the screen on every rebuildRows,
     * so no button outlives the page it was made for.
     */
    private final List<Button> itemButtons = new ArrayList<>();
    private final List<Button> tradeButtons = new ArrayList<>();
    /**
     * Also holds the Trade Post tab, so setPermanentWidgetsVisible hides and shows it together
     * with the category tabs.
     */
    private final List<Button> categoryButtons = new ArrayList<>();
    /**
     * Shared by both views; their handlers and updatePaginationButtons branch on tradePostActive
     * to pick which counter to move.
     */
    private Button prevBtn, nextBtn;
    private Button tradePostTabBtn;

    // Search box widget
    private EditBox searchBox;

    // Market confirm popup — coords stored for mouse handler
    private MarketItem confirmItem = null;
    private boolean confirmIsBuy = true;
    private int confirmQty = 1;
    private int confirmMaxQty = 64;
    private long confirmUnitPrice = 0;
    /**
     * Written on each frame by drawConfirmPopup from the same formulas that mkLayout and the click
     * handler use.
     */
    private int mkConfirmX, mkConfirmY;
    private int mkCancelX, mkCancelY;
    private int mkMinusX, mkMinusY;
    private int mkPlusX, mkPlusY;
    private int mkMaxX, mkMaxY;
    /**
     * These button sizes are shared by the market, Trade Post and listing popups, which all draw
     * their Confirm and Cancel buttons 52 by 14.
     */
    private static final int MK_BTN_W = 52;
    private static final int MK_BTN_H = 14;
    private static final int MK_QTY_W = 18;
    private static final int MK_QTY_H = 14;
    private static final int MK_MAX_W = 28;
    private static final int MK_MAX_H = 14;

    // Trade Post buy confirm popup — coords stored for mouse handler
    private PlayerListing tpConfirmListing = null;
    private int tpConfirmQty = 1;
    private int tpConfirmMaxQty = 1;
    private int tpConfirmX, tpConfirmY;
    private int tpCancelX, tpCancelY;
    private int tpMinusX, tpMinusY;
    private int tpPlusX, tpPlusY;
    private int tpMaxX, tpMaxY;

    // Listing popup — coords stored for mouse handler
    private boolean listingPopupOpen = false;
    private String listingItemId = "";
    private String listingItemName = "";
    private int listingQty = 0;
    private long listingMedian = 0L;
    /**
     * adjustListingPrice and the typing handlers keep this at 1 or more, even when the text below
     * has been emptied.
     */
    private long listingPrice = 1L;   // price per unit set by player
    /**
     * The digits as typed, which can be empty while listingPrice falls back to 1; the popup shows
     * an underscore in that case.
     */
    private String listingPriceStr = "1";

    private int lpConfirmX, lpConfirmY;
    private int lpCancelX, lpCancelY;
    private int lpMinus1X, lpMinus1Y;
    private int lpPlus1X, lpPlus1Y;
    private int lpMinus10X, lpMinus10Y;
    private int lpPlus10X, lpPlus10Y;
    private int lpMinus50X, lpMinus50Y;
    private int lpPlus50X, lpPlus50Y;

    // ── Inventory Browser popup state ──
    private boolean invBrowseOpen = false;
    private String invSelectedItemId = "";
    private String invSelectedName = "";
    private int invSelectedQtyMax = 0;
    private int invSelectedQty = 1;
    private long invSelectedPrice = 1L;   // price per unit — player sets directly
    private String invSelectedPriceStr = "1";
    private long invSelectedMedian = 0L;
    private int invScrollOffset = 0;

    // Popup button coords (recalculated each render)
    private int ibConfirmX, ibConfirmY, ibCancelX, ibCancelY;
    private int ibQtyMinusX,
            ibQtyMinusY, ibQtyPlusX, ibQtyPlusY, ibQtyMaxX, ibQtyMaxY;
    // Price adjust buttons: -50, -10, -1, +1, +10, +50
    private int ibPrM10X, ibPrM10Y, ibPrM1X, ibPrM1Y, ibPrP1X, ibPrP1Y;
    private int ibPrP10X, ibPrP10Y, ibPrM50X, ibPrM50Y, ibPrP50X, ibPrP50Y;

    // Trade Post pagination
    private int tpPage = 0;

    public MarketScreen(MarketMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = W;
        this.f_97727_ = H;
    }

    /**
     * Builds the search box, category tabs, Trade Post tab and pager buttons relative to the
     * offsets in f_97735_ and f_97736_ after the superclass call. It then fills the first page
     * with rebuildRows, which comes last so updatePaginationButtons finds prevBtn and nextBtn
     * already created.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        int x = this.f_97735_, y = this.f_97736_;

        // Search EditBox — sits above the category tabs
        int searchX = x + PAD;
        int searchY = y + 23;
        int searchW = 368;
        // 368 wide to match the category tab strip below it, at offset 23 just under the 20 px
        // title bar.
        searchBox = new EditBox(this.f_96547_, searchX, searchY, searchW, 12, Component.m_237113_("Search"));
        searchBox.m_94199_(40);
        searchBox.m_257771_(Component.m_237113_("Search items..."));
        // Each text change resets the market page to 0 before rebuilding, so a shorter filtered
        // list cannot leave currentPage beyond its last page.
        searchBox.m_94151_(q -> {
            searchQuery = q;
            currentPage = 0;
            rebuildRows();
        });
        m_142416_(searchBox);

        ItemCategory[] cats = ItemCategory.values();
        int tabAreaW = 368;
        // Integer division splits 368 px among the categories. With eight categories each tab
        // would be 46 wide with a 44 px button and a 2 px gap, and any remainder pixels stay
        // unused at the right of the strip.
        int tabW = tabAreaW / cats.length;
        for (int i = 0; i < cats.length; i++) {
            final ItemCategory cat = cats[i];
            Button catBtn = m_142416_(
                    Button.m_253074_(
                            Component.m_237113_(cat.getDisplayName()),
                            b -> {
                                // Choosing a category also leaves the Trade Post view and restarts
                                // at page 0.
                                tradePostActive = false;
                                currentCategory = cat;
                                currentPage = 0;
                                rebuildRows();
                            })
                            .m_252987_(x + PAD + i * tabW, y + 38, tabW - 2, 14)
                            .m_253136_());
            categoryButtons.add(catBtn);
        }

        // Trade Post tab button (right-aligned)
        tradePostTabBtn = m_142416_(
                Button.m_253074_(
                        Component.m_237113_("Trade Post"),
                        b -> {
                            // Switching to the Trade Post resets only tpPage; the market category
                            // is left as it was.
                            tradePostActive = true;
                            tpPage = 0;
                            rebuildRows();
                        })
                        .m_252987_(x + W - PAD - 78, y + 38, 78, 14)
                        .m_253136_());
        // The tab sits at x + 460 - 6 - 78 = x + 376, right of the tab strip that ends at x + 374.
        // The background pass draws its teal highlight over the same span.
        categoryButtons.add(tradePostTabBtn);

        // The previous-page guard stops each counter at 0. The button is also disabled on the
        // first page, but the guard keeps the counter valid either way.
        prevBtn = m_142416_(
                Button.m_253074_(
                        Component.m_237113_("<"),
                        b -> {
                            if (tradePostActive) {
                                if (tpPage > 0) {
                                    tpPage--;
                                    rebuildRows();
                                }
                            } else {
                                if (currentPage > 0) {
                                    currentPage--;
                                    rebuildRows();
                                }
                            }
                        })
                        .m_252987_(x + PAD, y + H - 18, 20, 14)
                        .m_253136_());

        nextBtn = m_142416_(
                Button.m_253074_(
                        Component.m_237113_(">"),
                        b -> {
                            if (tradePostActive) {
                                // Bounded by getTpTotalPages, which sorts the whole listing list
                                // again on each call.
                                if (tpPage < getTpTotalPages() - 1) {
                                    tpPage++;
                                    rebuildRows();
                                }
                            } else {
                                if (currentPage < getTotalPages() - 1) {
                                    currentPage++;
                                    rebuildRows();
                                }
                            }
                        })
                        .m_252987_(x + W - PAD - 20, y + H - 18, 20, 14)
                        .m_253136_());

        // First fill of rows for the starting view, which is the ALL market category on page 0.
        rebuildRows();
    }

    /**
     * Hide or show all permanent widgets other than the popup buttons.
     * Called when the inventory popup opens/closes to prevent widget bleed-through.
     */
    private void setPermanentWidgetsVisible(boolean visible) {
        // Row buttons in itemButtons and tradeButtons are not touched here. openListingPopup and
        // closeInvBrowse switch those lists themselves right after calling this.
        categoryButtons.forEach(b -> b.f_93624_ = visible);
        if (searchBox != null)
            searchBox.f_93624_ = visible;
        if (prevBtn != null)
            prevBtn.f_93624_ = visible;
        if (nextBtn != null)
            nextBtn.f_93624_ = visible;
    }

    /**
     * Removes each old row button from the screen with m_169411_ before clearing the lists, so
     * stale buttons from the previous page or view stop drawing and reacting. Both lists are
     * emptied whatever the view, which drops Trade Post buttons when moving to the market and the
     * reverse. Pagination flags are refreshed last because they depend on the view just chosen.
     */
    public void rebuildRows() {
        itemButtons.forEach(b -> m_169411_(b));
        itemButtons.clear();
        tradeButtons.forEach(b -> m_169411_(b));
        tradeButtons.clear();

        if (tradePostActive) {
            rebuildTradePostRows();
        } else {
            rebuildItemRows();
        }
        updatePaginationButtons();
    }

    /**
     * With a blank query the registry list for the category is returned as is. Otherwise both the
     * query and each item's display name and id are lowercased with underscores turned into
     * spaces, so "iron_ingot" and "Iron Ingot" both become "iron ingot" and match either field.
     * Only the query is trimmed.
     */
    private List<MarketItem> getFilteredItems() {
        List<MarketItem> items = MarketRegistry.getByCategory(currentCategory);
        if (searchQuery == null || searchQuery.isBlank())
            return items;
        // Normalise: lowercase, replace underscore with space for matching
        String q = searchQuery.toLowerCase().replace('_', ' ').trim();
        return items.stream()
                .filter(item -> {
                    String name = item.getDisplayName().toLowerCase().replace('_', ' ');
                    String id = item.getItemId().toLowerCase().replace('_', ' ');
                    return name.contains(q) || id.contains(q);
                })
                .collect(Collectors.toList());
    }

    /**
     * Ceiling division with a floor of one page. For example, 17 items give (17 + 7) / 8 = 3
     * pages, 16 give 2, and 0 give 1, so the label reads "Page 1/1" and next stays disabled.
     */
    private int getTotalPages() {
        return Math.max(1, (getFilteredItems().size() + ITEMS_PER_PAGE - 1) / ITEMS_PER_PAGE);
    }

    // ── Market Row Population ──

    private void rebuildItemRows() {
        List<MarketItem> items = getFilteredItems();
        int x = this.f_97735_, y = this.f_97736_;
        int start = currentPage * ITEMS_PER_PAGE;
        int end = Math.min(start + ITEMS_PER_PAGE, items.size());

        for (int i = start; i < end; i++) {
            MarketItem mi = items.get(i);
            // Row y for slot two of a page is y + 78 + 2 * 20 = y + 118; the 13 px buttons at ry +
            // 3 sit inside the 20 px row.
            int ry = y + ROWS_START_Y + (i - start) * ROW_H;
            double itemSupply = this.f_97732_.getSupply(mi.getItemId());

            Button b1 = m_142416_(
                    Button.m_253074_(Component.m_237113_("Buy"), b -> openMarketConfirm(mi, true))
                            .m_252987_(x + COL_BTN_X, ry + 3, BTN_W, BTN_H).m_253136_());
            // Buy gets its f_93623_ flag true only when supply is above
            // PriceManager.OUT_OF_STOCK_THRESHOLD, so an out-of-stock row keeps a Sell button but
            // a Buy button set false. The value is read once per rebuild, not per frame.
            b1.f_93623_ = itemSupply > PriceManager.OUT_OF_STOCK_THRESHOLD;
            itemButtons.add(b1);

            itemButtons.add(
                    m_142416_(
                            Button.m_253074_(Component.m_237113_("Sell"), b -> openMarketConfirm(mi, false))
                                    .m_252987_(x + COL_BTN2_X, ry + 3, BTN_W, BTN_H).m_253136_()));
        }
    }

    // ── Trade Post Row Population ──

    private List<PlayerListing> getFilteredListings() {
        UUID myId = Minecraft.m_91087_().f_91074_ != null
                ? Minecraft.m_91087_().f_91074_.m_20148_()
                : null;
        long now = Minecraft.m_91087_().f_91073_ != null
                ? Minecraft.m_91087_().f_91073_.m_46467_()
                : 0L;

        // Sort: own listings first, then by expiry ascending (expiring soonest first)
        return this.f_97732_.getListings().stream()
                .sorted((a, b) -> {
                    boolean aOwn = myId != null && a.getSellerUUID().equals(myId);
                    boolean bOwn = myId != null && b.getSellerUUID().equals(myId);
                    if (aOwn != bOwn)
                        return aOwn ? -1 : 1;
                    // Compared with Long.compare, so large tick counts cannot overflow the way a
                    // subtraction could.
                    return Long.compare(a.ticksRemaining(now), b.ticksRemaining(now));
                })
                .collect(Collectors.toList());
    }

    /**
     * Same ceiling division as getTotalPages. It is called by the next button, by
     * updatePaginationButtons and on every background pass.
     */
    private int getTpTotalPages() {
        return Math.max(1, (getFilteredListings().size() + ITEMS_PER_PAGE - 1) / ITEMS_PER_PAGE);
    }

    /**
     * Uses the same sorted list and page slice as drawTradePostRows, so Delist and Buy buttons
     * line up with the drawn rows. Own rows get Delist, which sends a DelistPacket at once without
     * a confirm popup. Other rows get Buy, which opens the buy popup.
     */
    private void rebuildTradePostRows() {
        List<PlayerListing> listings = getFilteredListings();
        int x = this.f_97735_, y = this.f_97736_;
        int start = tpPage * ITEMS_PER_PAGE;
        int end = Math.min(start + ITEMS_PER_PAGE, listings.size());

        UUID myId = Minecraft.m_91087_().f_91074_ != null
                ? Minecraft.m_91087_().f_91074_.m_20148_()
                : null;

        for (int i = start; i < end; i++) {
            PlayerListing listing = listings.get(i);
            int ry = y + ROWS_START_Y + (i - start) * ROW_H;
            boolean isOwn = myId != null && listing.getSellerUUID().equals(myId);

            if (isOwn) {
                // The listing id string is captured per row, so each Delist lambda sends the id of
                // its own row.
                final String listingIdStr = listing.getListingId().toString();
                Button delist = m_142416_(
                        Button.m_253074_(
                                Component.m_237113_("Delist"),
                                b -> ModNetwork.CHANNEL.sendToServer(new DelistPacket(listingIdStr)))
                                .m_252987_(x + TP_BTN_X, ry + 3, TP_BTN_W, TP_BTN_H)
                                .m_253136_());
                tradeButtons.add(delist);
            } else {
                Button buy = m_142416_(
                        Button.m_253074_(
                                Component.m_237113_("Buy"),
                                b -> openTpBuyConfirm(listing))
                                .m_252987_(x + TP_BTN_X, ry + 3, TP_BTN_W, TP_BTN_H)
                                .m_253136_());
                tradeButtons.add(buy);
            }
        }

        // List from Inventory — planted at fixed bottom position below visible rows
        Button listBtn = m_142416_(
                Button.m_253074_(
                        Component.m_237113_("+ List from Inventory"),
                        b -> openListingPopup())
                        .m_252987_(x + 230 - 70, y + H - 20, 140, 14)
                        .m_253136_());
        // The listing button is added even when there are no listings, so the empty Trade Post
        // still offers it. It spans x + 160 to x + 300 between the pager buttons and joins
        // tradeButtons so the next rebuild removes it.
        tradeButtons.add(listBtn);
    }

    /**
     * Sets f_93623_ on the pager buttons from the active counter. With a single page both come out
     * false.
     */
    private void updatePaginationButtons() {
        if (prevBtn != null)
            prevBtn.f_93623_ = tradePostActive ? tpPage > 0 : currentPage > 0;
        if (nextBtn != null)
            nextBtn.f_93623_ = tradePostActive ? tpPage < getTpTotalPages() - 1 : currentPage < getTotalPages() - 1;
    }

    // ── Popup openers ──

    private void openMarketConfirm(MarketItem mi, boolean isBuy) {
        // Fixes the unit price when the popup opens, so later price changes on the menu do not
        // alter the shown total.
        long buyP = this.f_97732_.getBuyPrice(mi.getItemId());
        long sellP = this.f_97732_.getSellPrice(mi.getItemId());
        this.confirmItem = mi;
        this.confirmIsBuy = isBuy;
        this.confirmUnitPrice = isBuy ? buyP : sellP;
        // For buying, the cap is how many units the balance covers, between 1 and 64. A balance of
        // 500 at price 30 gives 500 / 30 = 16. A balance of 10 gives 0, which is lifted to 1.
        // Math.max(1, buyP) avoids dividing by zero when the price is 0. Selling is capped at 64
        // with no inventory check here.
        this.confirmMaxQty = isBuy
                ? (int) Math.max(1, Math.min(64, this.f_97732_.getBalance() / Math.max(1, buyP)))
                : 64;
        this.confirmQty = 1;
    }

    /**
     * The quantity cap comes from the listing object held when the popup opened, not from a later
     * refresh of the listings.
     */
    private void openTpBuyConfirm(PlayerListing listing) {
        this.tpConfirmListing = listing;
        this.tpConfirmMaxQty = listing.getQuantity();
        this.tpConfirmQty = 1;
    }

    /**
     * Opens the inventory browser rather than the listing price popup, and clears the previous
     * selection. All widgets, including row buttons, are hidden so they are not drawn over the
     * overlay; clicks are already taken by the popup branch in m_6375_.
     */
    private void openListingPopup() {
        invBrowseOpen = true;
        invSelectedItemId = "";
        invSelectedName = "";
        invSelectedQtyMax = 0;
        invSelectedQty = 1;
        invSelectedPrice = 1L;
        invSelectedPriceStr = "1";
        invScrollOffset = 0;
        // Hide the widgets behind the popup
        setPermanentWidgetsVisible(false);
        itemButtons.forEach(b -> b.f_93624_ = false);
        tradeButtons.forEach(b -> b.f_93624_ = false);
    }

    /**
     * Called by handleInvBrowseClick with the current market buy price as both default and median.
     * The quantity starts at everything available, so listing a whole stack takes one click on
     * List It.
     */
    private void selectInvItem(String itemId, String displayName, int qtyAvailable, long defaultPrice, long median) {
        invSelectedItemId = itemId;
        invSelectedName = displayName;
        invSelectedQtyMax = qtyAvailable;
        invSelectedQty = qtyAvailable; // default: list full stack
        invSelectedPrice = defaultPrice;
        invSelectedPriceStr = String.valueOf(defaultPrice);
        invSelectedMedian = median;
    }

    /**
     * Refuses to send when nothing is selected or a value is below 1. After sending, the browser
     * closes at once without waiting for a server reply.
     */
    private void submitInvListing() {
        if (invSelectedItemId.isEmpty() || invSelectedPrice < 1 || invSelectedQty < 1)
            return;
        ModNetwork.CHANNEL.sendToServer(
                new CreateListingPacket(invSelectedItemId, invSelectedQty, invSelectedPrice));
        closeInvBrowse();
    }

    /**
     * Only the item id is cleared here; the other selection fields stay until openListingPopup
     * resets them on the next open. Restoring row buttons sets only f_93624_, so any Buy button
     * made with f_93623_ false stays that way.
     */
    private void closeInvBrowse() {
        invBrowseOpen = false;
        invSelectedItemId = "";
        setPermanentWidgetsVisible(true);
        itemButtons.forEach(b -> b.f_93624_ = true);
        tradeButtons.forEach(b -> b.f_93624_ = true);
    }

    /**
     * Keeps the price at 1 or more and rewrites the text, so typed digits are replaced by the
     * adjusted number. For example, 30 with -50 becomes 1, and 30 with +10 becomes "40".
     */
    private void adjustInvPrice(long delta) {
        invSelectedPrice = Math.max(1L, invSelectedPrice + delta);
        invSelectedPriceStr = String.valueOf(invSelectedPrice);
    }

    /**
     * Clamps to 1 through the available count. With 12 available, 12 + 1 stays 12 and 1 - 1 stays
     * 1.
     */
    private void adjustInvQty(int delta) {
        invSelectedQty = Math.max(1, Math.min(invSelectedQtyMax, invSelectedQty + delta));
    }

    // ── Keyboard ──

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Key code 256 closes just the topmost popup, checked in the same order the render method
        // draws them. With no popup open it falls through to the later checks.
        if (keyCode == 256) {
            if (invBrowseOpen) {
                closeInvBrowse();
                return true;
            }
            if (listingPopupOpen) {
                closeListingPopup();
                return true;
            }
            if (this.tpConfirmListing != null) {
                this.tpConfirmListing = null;
                return true;
            }
            if (this.confirmItem != null) {
                this.confirmItem = null;
                return true;
            }
        }
        // While an item is selected in the browser, every key is consumed. Key code 259 drops the
        // last digit: "125" becomes "12" and price 12. Emptying the text sets the price to 1 but
        // leaves the text empty, which draws as "$_". With the browser open but nothing selected,
        // keys fall through to the checks below.
        if (invBrowseOpen && !invSelectedItemId.isEmpty()) {
            if (keyCode == 259 && !invSelectedPriceStr.isEmpty()) {
                invSelectedPriceStr = invSelectedPriceStr.substring(0, invSelectedPriceStr.length() - 1);
                invSelectedPrice = invSelectedPriceStr.isEmpty() ? 1L : Math.max(1L, Long.parseLong(invSelectedPriceStr));
            }
            return true;
        }
        if (listingPopupOpen) {
            if (keyCode == 259 && !listingPriceStr.isEmpty()) {
                listingPriceStr = listingPriceStr.substring(0, listingPriceStr.length() - 1);
                listingPrice = listingPriceStr.isEmpty() ? 1L : Math.max(1L, Long.parseLong(listingPriceStr));
            }
            return true;
        }
        // An open market or Trade Post confirm popup swallows keys, so typing cannot reach the
        // search box behind it.
        if (this.confirmItem != null || this.tpConfirmListing != null)
            return true;

        // Forward to search box if focused
        if (searchBox != null && searchBox.m_93696_() && keyCode != 256) {
            searchBox.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Typed characters follow the same popup order as key presses. Only digits are taken into the
     * price fields; other characters are consumed while a price popup is active, then the confirm
     * popups, then the focused search box.
     */
    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (invBrowseOpen && !invSelectedItemId.isEmpty()) {
            // Up to nine digits are accepted, so the largest typed price is 999,999,999, well
            // inside a long. Leading zeros stay in the text: "0" then "5" shows "$05" with price
            // 5. Typing "12" then "7" gives "127".
            if (c >= '0' && c <= '9' && invSelectedPriceStr.length() < 9) {
                invSelectedPriceStr = invSelectedPriceStr + c;
                try {
                    invSelectedPrice = Math.max(1L, Long.parseLong(invSelectedPriceStr));
                } catch (NumberFormatException ignored) {
                }
            }
            return true;
        }
        if (listingPopupOpen) {
            if (c >= '0' && c <= '9' && listingPriceStr.length() < 9) {
                listingPriceStr = listingPriceStr + c;
                try {
                    listingPrice = Math.max(1L, Long.parseLong(listingPriceStr));
                } catch (NumberFormatException ignored) {
                }
            }
            return true;
        }
        if (this.confirmItem != null || this.tpConfirmListing != null)
            return true;

        // Forward typed characters to search box if focused
        if (searchBox != null && searchBox.m_93696_()) {
            return searchBox.m_5534_(c, modifiers);
        }
        return super.m_5534_(c, modifiers);
    }

    // ── Popup layout helpers (all absolute coords, computed each frame) ──

    /** Returns [px, py, pw, ph, cx] for the market confirm popup. */
    private int[] mkLayout() {
        // px = left + (460 - 210) / 2 = left + 125 and py = top + (276 - 104) / 2 = top + 86. The
        // click handler builds its hit areas from these values, so they must stay equal to the
        // numbers in drawConfirmPopup.
        int pw = 210, ph = 104;
        int px = this.f_97735_ + (W - pw) / 2;
        int py = this.f_97736_ + (H - ph) / 2;
        int cx = this.f_97735_ + 230;
        return new int[] { px, py, pw, ph, cx };
    }

    /** Returns [px, py, pw, ph, cx] for the Trade Post buy popup. */
    private int[] tpLayout() {
        // The same as mkLayout but 116 tall, giving py = top + 80 to match drawTpBuyPopup.
        int pw = 210, ph = 116;
        int px = this.f_97735_ + (W - pw) / 2;
        int py = this.f_97736_ + (H - ph) / 2;
        int cx = this.f_97735_ + 230;
        return new int[] { px, py, pw, ph, cx };
    }

    /** Returns [px, py, pw, ph, cx] for the listing popup. */
    private int[] lpLayout() {
        // Index 4 is the shared centre at left + 230; the click handler derives the price row and
        // action row from index 1 and index 3.
        int pw = 220, ph = 120;
        int px = this.f_97735_ + (W - pw) / 2;
        int py = this.f_97736_ + (H - ph) / 2;
        int cx = this.f_97735_ + 230;
        return new int[] { px, py, pw, ph, cx };
    }

    /** Returns [px, py, pw, ph, cx] for the inventory browse popup. */
    private int[] ibLayout() {
        // The browser is 280 tall, taller than the 276 px panel, so py = top + (276 - 280) / 2 =
        // top - 2 and the popup overhangs the panel by 2 px at the top and bottom.
        int pw = 280, ph = 280;
        int px = this.f_97735_ + (W - pw) / 2;
        int py = this.f_97736_ + (H - ph) / 2;
        int cx = this.f_97735_ + 230;
        return new int[] { px, py, pw, ph, cx };
    }

    /** Quick bounds check using stored absolute coords + size. */
    private static boolean btn(double mx, double my, int bx, int by, int bw, int bh) {
        // Accepts 2 px of slack on every side, unlike inBounds. A button at x = 100 and 52 wide
        // takes clicks from 98 up to but not including 154, so a click just outside a drawn button
        // still counts.
        return mx >= bx - 2 && mx < bx + bw + 2
                && my >= by - 2 && my < by + bh + 2;
    }

    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        // Each open popup returns true even when the click misses all its buttons, so nothing
        // under the overlay receives the click. The superclass handler runs only when no popup is
        // open.
        if (invBrowseOpen) {
            handleInvBrowseClick(mx, my, btn);
            return true;
        }
        if (listingPopupOpen) {
            int[] lp = lpLayout();
            int lpcx = lp[4],
                    lppy = lp[1];
            int adjY = lppy + 66, btnY = lppy + lp[3] - 22;
            int bw = 24, gap = 3;
            // Six buttons 24 wide with 3 px gaps make 159 px; starting at cx - 79 centres the row
            // on cx, the same formula drawListingPopup uses for row1X.
            int row3W = bw * 6 + gap * 5;
            int row3X = lpcx - row3W / 2;

            // List It: cx-52-4 .. cx-4
            if (btn(mx, my, lpcx - 52 - 4, btnY, 52, 14)) {
                submitListing();
            }
            // Cancel: cx+4 .. cx+56
            else if (btn(mx, my, lpcx + 4, btnY, 52, 14)) {
                closeListingPopup();
            }
            // Row3 adjust buttons (same coords as rendered)
            else if (btn(mx, my, row3X, adjY, bw, 14)) {
                adjustListingPrice(-50);
            } else if (btn(mx, my, row3X + bw + gap, adjY, bw, 14)) {
                adjustListingPrice(-10);
            } else if (btn(mx, my, row3X + (bw + gap) * 2, adjY, bw, 14)) {
                adjustListingPrice(-1);
            } else if (btn(mx, my, row3X + (bw + gap) * 3, adjY, bw, 14)) {
                adjustListingPrice(1);
            } else if (btn(mx, my, row3X + (bw + gap) * 4, adjY, bw, 14)) {
                adjustListingPrice(10);
            } else if (btn(mx, my, row3X + (bw + gap) * 5, adjY, bw, 14)) {
                adjustListingPrice(50);
            }
            return true;
        }
        // Hit areas are rebuilt from tpLayout rather than read from the fields drawTpBuyPopup
        // stores. The else-if chain means one click triggers one action.
        if (tpConfirmListing != null) {
            int[] tp = tpLayout();
            int tpcx = tp[4], tppy = tp[1];

            // Qty row at tppy+46, same coords as drawTpBuyPopup
            int qtyY = tppy + 46;
            int minusX = tpcx - 18 - 14;
            int plusX = tpcx + 14;
            int maxX = tpcx + 14 + 18 + 4;

            // Action row at tppy+90
            int cfmX = tpcx - 52 - 4;
            int canX = tpcx + 4;
            int btnY = tppy + 90;

            // Quantity stays between 1 and the listing quantity: with 5 available, plus at 5 stays
            // 5 and minus at 1 stays 1. MAX jumps straight to the cap.
            if (btn(mx, my, minusX, qtyY, 18, 14)) {
                if (tpConfirmQty > 1)
                    tpConfirmQty--;
            } else if (btn(mx, my, plusX, qtyY, 18, 14)) {
                if (tpConfirmQty < tpConfirmMaxQty)
                    tpConfirmQty++;
            } else if (btn(mx, my, maxX, qtyY, 28, 14)) {
                tpConfirmQty = tpConfirmMaxQty;
            } else if (btn(mx, my, cfmX, btnY, 52, 14)) {
                // Sends the listing id as a string with the chosen quantity, then closes the popup
                // at once; the listing rows change only when the menu's listings change.
                ModNetwork.CHANNEL.sendToServer(
                        new BuyListingPacket(tpConfirmListing.getListingId().toString(), tpConfirmQty));
                tpConfirmListing = null;
            } else if (btn(mx, my, canX, btnY, 52, 14)) {
                tpConfirmListing = null;
            }
            return true;
        }
        // Same row layout as the Trade Post popup but 10 px higher, since this popup has one fewer
        // text line above the quantity row.
        if (confirmItem != null) {
            int[] mk = mkLayout();
            int mkcx = mk[4], mkpy = mk[1];

            // Qty row at mkpy+36, same coords as drawConfirmPopup
            int qtyY = mkpy + 36;
            int minusX = mkcx - 18 - 14;
            int plusX = mkcx + 14;
            int maxX = mkcx + 14 + 18 + 4;

            // Action row at mkpy+78, button height 14
            // cfm: mkcx-56 to mkcx-4, can: mkcx+4 to mkcx+56
            int cfmX = mkcx - 52 - 4;
            int canX = mkcx + 4;
            int btnY = mkpy + 78;

            if (btn(mx, my, minusX, qtyY, 18, 14)) {
                if (confirmQty > 1)
                    confirmQty--;
            } else if (btn(mx, my, plusX, qtyY, 18, 14)) {
                if (confirmQty < confirmMaxQty)
                    confirmQty++;
            } else if (btn(mx, my, maxX, qtyY, 28, 14)) {
                confirmQty = confirmMaxQty;
            } else if (btn(mx, my, cfmX, btnY, 52, 14)) {
                // confirmIsBuy, fixed when the popup opened, decides between a buy and a sell
                // packet for the same item id and quantity.
                ModNetwork.CHANNEL.sendToServer(confirmIsBuy
                        ? new BuyItemPacket(confirmItem.getItemId(), confirmQty)
                        : new SellItemPacket(confirmItem.getItemId(), confirmQty));
                confirmItem = null;
            } else if (btn(mx, my, canX, btnY, 52, 14)) {
                confirmItem = null;
            }
            return true;
        }
        return super.m_6375_(mx, my, btn);
    }

    /**
     * Same floor of 1 as adjustInvPrice, and the text is rewritten to the adjusted number.
     */
    private void adjustListingPrice(long delta) {
        listingPrice = Math.max(1L, listingPrice + delta);
        listingPriceStr = String.valueOf(listingPrice);
    }

    /**
     * Sends listingItemId and listingQty as they stand; nothing in this method changes them, and
     * closing resets only the price.
     */
    private void submitListing() {
        if (listingPrice < 1)
            return;
        ModNetwork.CHANNEL.sendToServer(new CreateListingPacket(listingItemId, listingQty, listingPrice));
        closeListingPopup();
    }

    /**
     * Resets the price to 1 and its text to "1" so the next opening starts fresh; the item id and
     * quantity are left as they were.
     */
    private void closeListingPopup() {
        listingPopupOpen = false;
        listingPrice = 1L;
        listingPriceStr = "1";
    }

    // ── Rendering helpers ──

    /** Returns true if the mouse cursor is inside the given rect. */
    private static boolean inBounds(double mx, double my, int bx, int by, int bw, int bh) {
        // Half-open and exact, with no slack. It drives hover highlights and inventory slot hits,
        // so a highlight can be off while btn still accepts a click within 2 px of a button.
        return mx >= bx && mx < bx + bw && my >= by && my < by + bh;
    }

    /**
     * m_280273_ is called first and the superclass render next. The open popup is then drawn over
     * everything in the same order the click handler checks them. m_280072_ is called last.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        super.m_88315_(g, mx, my, pt);
        if (invBrowseOpen) {
            drawInvBrowsePopup(g, mx, my);
        } else if (listingPopupOpen) {
            drawListingPopup(g, mx, my);
        } else if (tpConfirmListing != null) {
            drawTpBuyPopup(g, mx, my);
        } else if (confirmItem != null) {
            drawConfirmPopup(g, mx, my);
        }
        // The item tooltip shows only in the market view with no market confirm or listing popup
        // open, and reads hoveredItem as set during this frame's background pass.
        if (hoveredItem != null && confirmItem == null && !tradePostActive && !listingPopupOpen)
            drawItemTooltip(g, mx, my);
        m_280072_(g, mx, my);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float pt, int mx, int my) {
        int x = this.f_97735_,
                y = this.f_97736_;
        // Cleared before the rows are drawn, so a cursor that leaves the rows clears the tooltip
        // on the next frame.
        hoveredItem = null;

        // Background
        g.m_280509_(x, y, x + W, y + H, COL_BG);
        g.m_280509_(x, y, x + W, y + 1, COL_BORDER);
        g.m_280509_(x, y + H - 1, x + W, y + H, COL_BORDER);
        g.m_280509_(x, y, x + 1, y + H, COL_BORDER);
        g.m_280509_(x + W - 1, y, x + W, y + H, COL_BORDER);

        // Top bar
        g.m_280509_(x, y, x + W, y + 20, COL_PANEL);
        String title = tradePostActive ? "TRADE POST" : "MARKET";
        int titleCol = tradePostActive ? COL_TEAL : COL_GOLD;
        g.m_280488_(this.f_96547_, title, x + PAD, y + 6, titleCol);
        String bal = formatBalance(this.f_97732_.getBalance());
        // Right-aligned by subtracting the text width: a 40 px balance string starts at x + 460 -
        // 6 - 40 = x + 414.
        g.m_280488_(this.f_96547_, bal, x + W - PAD - this.f_96547_.m_92895_(bal), y + 6, COL_WHITE);

        // Search bar area separator line (EditBox renders itself over it)
        if (!tradePostActive) {
            // Show a subtle panel background behind the search box
            g.m_280509_(x + PAD - 1, y + 22, x + W - PAD + 1, y + 37, COL_PANEL);
        }

        // Category tabs area
        g.m_280509_(x, y + 37, x + W, y + 38, COL_BORDER);
        g.m_280509_(x, y + 53, x + W, y + 54, COL_BORDER);
        // Trade post tab highlight
        if (tradePostActive) {
            // The highlight covers x + 376 to x + 454, the same span as the Trade Post tab button.
            g.m_280509_(x + W - PAD - 78, y + 37, x + W - PAD, y + 54, 0x33AADDCC);
        }

        // Column headers
        g.m_280509_(x + 1, y + 54, x + W - 1, y + ROWS_START_Y - 2, COL_PANEL);
        if (!tradePostActive) {
            drawMarketHeader(g, x, y);
            drawMarketRows(g, mx, my, x, y);
        } else {
            drawTradePostHeader(g, x, y);
            drawTradePostRows(g, mx, my, x, y);
        }

        // Pagination info
        int totalPages = tradePostActive ? getTpTotalPages() : getTotalPages();
        int page = tradePostActive ? tpPage : currentPage;
        g.m_280137_(this.f_96547_, "Page " + (page + 1) + "/" + totalPages,
                x + W / 2, y + H - 14, COL_GRAY);
    }

    private void drawMarketHeader(GuiGraphics g, int x, int y) {
        // Header text sits at offset 78 - 17 = 61, inside the band drawn by the background pass.
        int hy = y + ROWS_START_Y - 17;
        g.m_280056_(this.f_96547_, "Item", x + COL_NAME_X, hy, COL_GOLD, false);
        drawRA(g, "Buy", x + COL_BUY_R, hy, COL_BLUE);
        drawRA(g, "Sell", x + COL_SELL_R, hy, COL_YELLOW);
        drawRA(g, "1d", x + COL_1D_R, hy, COL_LGRAY);
        drawRA(g, "3d", x + COL_3D_R, hy, COL_LGRAY);
        drawRA(g, "7d", x + COL_7D_R, hy, COL_LGRAY);
        // Column dividers between price columns
        int divTop = y + ROWS_START_Y - 24, divBot = y + H - 22;
        // Faint 1 px dividers 2 px right of each change column's right edge, from offset 54 down
        // to H - 22 = 254.
        g.m_280509_(x + COL_1D_R + 2, divTop, x + COL_1D_R + 3, divBot, 0x22FFFFFF);
        g.m_280509_(x + COL_3D_R + 2, divTop, x + COL_3D_R + 3, divBot, 0x22FFFFFF);
        g.m_280509_(x + COL_7D_R + 2, divTop, x + COL_7D_R + 3, divBot, 0x22FFFFFF);
        // Header bottom border
        g.m_280509_(x, y + ROWS_START_Y - 2, x + W, y + ROWS_START_Y - 1, COL_BORDER);
    }

    /**
     * Recomputes the filtered list and slices it the same way as rebuildItemRows, so drawn rows
     * line up with the buttons made there. Each row reads its prices, demand and changes from
     * f_97732_ on every frame.
     */
    private void drawMarketRows(GuiGraphics g, int mx, int my, int x, int y) {
        List<MarketItem> items = getFilteredItems();
        int start = currentPage * ITEMS_PER_PAGE;
        int end = Math.min(start + ITEMS_PER_PAGE, items.size());

        // The "no items match" message appears only when a search is active; an empty category
        // with no search text draws an empty table.
        if (items.isEmpty()) {
            if (!searchQuery.isBlank()) {
                g.m_280137_(this.f_96547_, "No items match \"" + searchQuery + "\"",
                        x + W / 2, y + ROWS_START_Y + 40, COL_GRAY);
            }
        }

        for (int i = start; i < end; i++) {
            MarketItem mi = items.get(i);
            int row = i - start;
            int ry = y + ROWS_START_Y + row * ROW_H;
            boolean isRare = mi.getCategory() == ItemCategory.RARE;
            MarketMenu.DemandState demand = this.f_97732_.getDemandState(mi.getItemId());

            // Row background
            if (inBounds(mx, my, x + 1, ry, W - 2, ROW_H)) {
                hoveredItem = mi;
                g.m_280509_(x + 1, ry, x + W - 1, ry + ROW_H, 0x22FFFFFF);
            } else if (isRare) {
                g.m_280509_(x + 1, ry, x + W - 1, ry + ROW_H, COL_PURPLE_GLOW);
            } else if (demand == MarketMenu.DemandState.HIGH) {
                // Pulsing orange glow for high-demand items
                double pulse = 0.55 + 0.45 * Math.sin(System.currentTimeMillis() / 700.0);
                int alpha = (int) (pulse * 85);
                g.m_280509_(x + 1, ry, x + W - 1, ry + ROW_H, (alpha << 24) | 0xFF6600);
            } else if (demand == MarketMenu.DemandState.RISING) {
                // Soft amber tint for rising demand
                g.m_280509_(x + 1, ry, x + W - 1, ry + ROW_H, 0x22FFAA00);
            } else if (demand == MarketMenu.DemandState.FALLING) {
                // Soft blue tint for falling demand
                g.m_280509_(x + 1, ry, x + W - 1, ry + ROW_H, 0x221144FF);
            } else if (row % 2 == 0) {
                g.m_280509_(x + 1, ry, x + W - 1, ry + ROW_H, 0x11FFFFFF);
            }

            // Rare left accent bar
            if (isRare)
                g.m_280509_(x + 1, ry, x + 3, ry + ROW_H, 0xFFAA55FF);

            // Item icon (drawn if item exists in registry)
            net.minecraft.world.item.Item item = ForgeRegistries.ITEMS
                    .getValue(new ResourceLocation(mi.getItemId()));
            // The icon is skipped when the registry lookup yields null or Items.f_41852_, leaving
            // only the text for that row.
            if (item != null && item != net.minecraft.world.item.Items.f_41852_) {
                g.m_280480_(new ItemStack(item), x + COL_ICON_X, ry + 2);
            }

            long buyP = this.f_97732_.getBuyPrice(mi.getItemId());
            long sellP = this.f_97732_.getSellPrice(mi.getItemId());
            // The label is compared as exact strings. Any other value, including text the menu
            // returns for unknown items, falls to the grey " (AT MKT)" tag.
            String label = this.f_97732_.getMarketLabel(mi.getItemId(), buyP);

            // Derived label: above/below/at market
            int labelCol;
            String labelTag;
            // The tag is always non-empty here, so the isEmpty check below never skips drawing it.
            switch (label) {
                case "Above Market" -> {
                    labelCol = COL_RED;
                    labelTag = " (ABV MKT)";
                }
                case "Below Market" -> {
                    labelCol = COL_GREEN;
                    labelTag = " (BLW MKT)";
                }
                default -> {
                    labelCol = COL_GRAY;
                    labelTag = " (AT MKT)";
                }
            }

            // Item name — capped so it never bleeds into the label tag
            int nameCol = isRare ? COL_PURPLE : COL_WHITE;
            String displayName = mi.getDisplayName();
            // Name and label tag together are capped at 138px
            int maxW = 138;
            // The name gets what the tag leaves of the 138 px: with a 50 px tag, the name has 88
            // px.
            int labelW = this.f_96547_.m_92895_(labelTag);
            // Truncate name if combined width exceeds limit
            int nameW = maxW - labelW;
            String name = displayName;
            // Drops one character at a time until the name fits or 4 characters remain. The two
            // dots are added after the loop and are not counted in the width.
            while (this.f_96547_.m_92895_(name) > nameW && name.length() > 4) {
                name = name.substring(0, name.length() - 1);
            }
            if (!name.equals(displayName))
                name = name + "..";

            g.m_280056_(this.f_96547_, name, x + COL_NAME_X, ry + 6, nameCol, false);
            if (!labelTag.isEmpty()) {
                // The tag starts where the drawn, possibly shortened name ends, so it moves with
                // the truncation.
                g.m_280056_(this.f_96547_, labelTag, x + COL_NAME_X + this.f_96547_.m_92895_(name), ry + 6, labelCol,
                        false);
            }

            // Prices + changes
            drawRA(g, "$" + buyP, x + COL_BUY_R, ry + 6, COL_BLUE);
            // Prices are shown as raw whole numbers with a dollar sign, unlike the balance, which
            // formatBalance shortens.
            drawRA(g, "$" + sellP, x + COL_SELL_R, ry + 6, COL_YELLOW);
            // Each change value goes through drawChange, which picks the sign, colour and dash for
            // small moves.
            drawChange(g, this.f_97732_.get1dChangePercent(mi.getItemId()), x + COL_1D_R, ry + 6);
            drawChange(g, this.f_97732_.get3dChangePercent(mi.getItemId()), x + COL_3D_R, ry + 6);
            drawChange(g, this.f_97732_.get7dChangePercent(mi.getItemId()), x + COL_7D_R, ry + 6);
        }
    }

    /**
     * Same header y and bottom border as the market header but with no column dividers.
     */
    private void drawTradePostHeader(GuiGraphics g, int x, int y) {
        int hy = y + ROWS_START_Y - 17;
        g.m_280056_(this.f_96547_, "Item / Seller", x + TP_NAME_X, hy, COL_TEAL, false);
        drawRA(g, "Price/u", x + TP_PRICE_R, hy, COL_BLUE);
        drawRA(g, "Qty", x + TP_QTY_R, hy, COL_LGRAY);
        drawRA(g, "Expires", x + TP_EXPIRES_R, hy, COL_LGRAY);
        g.m_280509_(x, y + ROWS_START_Y - 2, x + W, y + ROWS_START_Y - 1, COL_BORDER);
    }

    /**
     * Recomputes the sorted list and the world time every frame, so the countdown text updates
     * live while the buttons from rebuildTradePostRows stay fixed.
     */
    private void drawTradePostRows(GuiGraphics g, int mx, int my, int x, int y) {
        List<PlayerListing> listings = getFilteredListings();
        int start = tpPage * ITEMS_PER_PAGE;
        int end = Math.min(start + ITEMS_PER_PAGE, listings.size());
        long now = Minecraft.m_91087_().f_91073_ != null
                ? Minecraft.m_91087_().f_91073_.m_46467_()
                : 0L;
        UUID myId = Minecraft.m_91087_().f_91074_ != null
                ? Minecraft.m_91087_().f_91074_.m_20148_()
                : null;

        // The empty-list hint is hidden while either listing popup is open, so it does not show
        // through the overlay.
        if (listings.isEmpty() && !listingPopupOpen && !invBrowseOpen) {
            g.m_280137_(this.f_96547_,
                    "No listings yet. Click + List from Inventory to list an item.",
                    x + W / 2, y + ROWS_START_Y + 40, COL_GRAY);
        }

        // Own rows get a teal tint and take precedence over the even-row stripe.
        for (int i = start; i < end; i++) {
            PlayerListing listing = listings.get(i);
            int row = i - start;
            int ry = y + ROWS_START_Y + row * ROW_H;
            // Ownership is decided by seller UUID, which is also what puts these rows first in the
            // sort.
            boolean isOwn = myId != null && listing.getSellerUUID().equals(myId);

            // Row bg: own listings get teal tint
            if (isOwn) {
                g.m_280509_(x + 1, ry, x + W - 1, ry + ROW_H, 0x22AADDCC);
            } else if (row % 2 == 0) {
                g.m_280509_(x + 1, ry, x + W - 1, ry + ROW_H, 0x11FFFFFF);
            }

            // Item icon
            net.minecraft.world.item.Item item = ForgeRegistries.ITEMS
                    .getValue(new ResourceLocation(listing.getItemId()));
            if (item != null && item != net.minecraft.world.item.Items.f_41852_) {
                g.m_280480_(
                        new ItemStack(item),
                        x + TP_ICON_X, ry + 2);
            }

            // Name + seller
            String itemName = listing.getItemStack().m_41786_().getString();
            // The name budget is 206 px minus the width of the dash-and-seller text minus 10. A
            // seller text 60 px wide leaves 136 px for the item name, which is shortened to no
            // fewer than 3 characters.
            int maxNameW = 206 - this.f_96547_.m_92895_(" \u2014 " + listing.getSellerName()) - 10;
            String truncName = itemName;
            while (this.f_96547_.m_92895_(truncName) > maxNameW && truncName.length() > 3) {
                truncName = truncName.substring(0, truncName.length() - 1);
            }
            if (!truncName.equals(itemName))
                truncName = truncName + "..";

            // Monopoly holder gets gold seller name and a crown
            String monopolyHolder = this.f_97732_.getMonopolyHolder(listing.getItemId());
            // The monopoly holder is matched by seller name string, not UUID, and gets a gold name
            // with an extra glyph.
            boolean isMonopoly = monopolyHolder != null && monopolyHolder.equals(listing.getSellerName());

            g.m_280056_(this.f_96547_, truncName, x + TP_NAME_X, ry + 2,
                    isOwn ? COL_TEAL : COL_WHITE, false);
            String sellerDisplay = " \u2014 " + listing.getSellerName() + (isMonopoly ? " \uD83D\uDC51" : "");
            g.m_280056_(this.f_96547_, sellerDisplay,
                    x + TP_NAME_X + this.f_96547_.m_92895_(truncName), ry + 2,
                    isMonopoly ? COL_GOLD : COL_LGRAY, false);

            // Price color: compare to market median
            long medianPrice = getClientMedianPrice(listing);
            // The listing price is compared with getClientMedianPrice. When that is 0, the ratio
            // defaults to 1.0 and the price shows white.
            double ratio = medianPrice > 0 ? (double) listing.getPricePerUnit() / medianPrice : 1.0;
            // With a reference of 100: 84 is green (ratio 0.84), 100 and 108 are white, and 109 is
            // red.
            int priceCol = ratio < 0.85 ? COL_GREEN : (ratio <= 1.08 ? COL_WHITE : COL_RED);
            drawRA(g, "$" + listing.getPricePerUnit(), x + TP_PRICE_R, ry + 6, priceCol);

            // Qty
            drawRA(g, "x" + listing.getQuantity(), x + TP_QTY_R, ry + 6, COL_LGRAY);

            // Expires countdown
            long ticksLeft = listing.ticksRemaining(now);
            String expiresStr;
            if (ticksLeft <= 0) {
                expiresStr = "Expiring...";
            } else {
                // Divides by 20 into the seconds value, then whole minutes. 2500 ticks give 125 s,
                // shown as "2m". 1100 ticks give 55 s, shown as "55s".
                long secondsLeft = ticksLeft / 20;
                long minsLeft = secondsLeft / 60;
                expiresStr = minsLeft > 0 ? minsLeft + "m" : secondsLeft + "s";
            }
            drawRA(g, expiresStr, x + TP_EXPIRES_R, ry + 6, COL_GRAY);
        }
    }

    /** Client-side buy price used as the median reference; 0 if the item is not on the market. */
    private long getClientMedianPrice(PlayerListing listing) {
        // Only items known to MarketRegistry get a reference; the current buy price from f_97732_
        // is used, the same value shown in the market Buy column.
        Optional<MarketItem> opt = MarketRegistry.getById(listing.getItemId());
        if (opt.isEmpty())
            return 0;
        return this.f_97732_.getBuyPrice(listing.getItemId());
    }

    // ── Item hover tooltip ──
    private void drawItemTooltip(GuiGraphics g, int mx, int my) {
        // Reads supply, buy price and demand for the hovered item fresh each frame.
        MarketItem mi = hoveredItem;
        String id = mi.getItemId();
        double supply = this.f_97732_.getSupply(id);
        long buyP = this.f_97732_.getBuyPrice(mi.getItemId());
        // The "Median Price" line shows the current buy price; no separate median is fetched here.
        long medianP = buyP; // median buy price as stable reference

        // Supply label and colour
        String supplyTag;
        int supplyCol;
        // Low bands are tested before high ones, so the order matters. Supply 0.3 gives SCARCE,
        // 0.8 through 1.4 inclusive gives Normal, 1.6 gives HIGH, and 2.5 gives FLOODED.
        if (supply < 0.25) {
            supplyTag = "CRITICAL";
            supplyCol = 0xFFFF4444;
        } else if (supply < 0.5) {
            supplyTag = "SCARCE";
            supplyCol = 0xFFFF8844;
        } else if (supply < 0.8) {
            supplyTag = "LOW";
            supplyCol = 0xFFFFCC44;
        } else if (supply > 2.0) {
            supplyTag = "FLOODED";
            supplyCol = 0xFF4488FF;
        } else if (supply > 1.4) {
            supplyTag = "HIGH";
            supplyCol = 0xFF88AAFF;
        } else {
            supplyTag = "Normal";
            supplyCol = 0xFF44FF88;
        }

        // Demand state — shown as clear text label
        MarketMenu.DemandState demandState = this.f_97732_.getDemandState(id);
        String demandLabel;
        int demandCol;
        switch (demandState) {
            case HIGH -> {
                demandLabel = "\u26A1 HIGH DEMAND";
                demandCol = 0xFFFF6600;
            }
            case RISING -> {
                demandLabel = "\u2B06 RISING DEMAND";
                demandCol = 0xFFFFAA00;
            }
            case FALLING -> {
                demandLabel = "\u2B07 DEMAND FALLING";
                demandCol = 0xFF6688FF;
            }
            default -> {
                demandLabel = "~ MODERATE DEMAND";
                demandCol = 0xFF888888;
            }
        }

        // Each line: label, optional value, colour
        Object[][] lines = {
                { mi.getDisplayName(), null, COL_WHITE },
                { demandLabel, null, demandCol },
                { "Median Price:  $" + medianP, null, COL_LGRAY },
                { "Supply:  ",
                        supply <= PriceManager.OUT_OF_STOCK_THRESHOLD ? "OUT OF STOCK" : (int) Math.round(supply * PriceManager.UNITS_PER_SUPPLY) + " units  " + supplyTag,
                        supply <= PriceManager.OUT_OF_STOCK_THRESHOLD ? 0xFFFF4444 : supplyCol }
        };

        // Each line is a label, an optional value string and a colour. The width is the widest
        // label-plus-value, with 14 px added for a 6 px left inset and room on the right.
        int tw = 0;
        for (Object[] line : lines) {
            int w = this.f_96547_.m_92895_((String) line[0]);
            if (line[1] != null)
                w += this.f_96547_.m_92895_((String) line[1]);
            tw = Math.max(tw, w);
        }
        // Height is 11 px per line plus 8, so the four lines give 52 px.
        tw += 14;
        int th = lines.length * 11 + 8;

        // The tooltip is placed above and to the right of the cursor by default.
        int tx = mx + 12, ty = my - th - 6;
        // If it would cross the panel's right edge minus 4, it flips to the left of the cursor.
        if (tx + tw > this.f_97735_ + W - 4)
            tx = mx - tw - 6;
        // If it would rise above the panel top plus 4, it moves below the cursor.
        if (ty < this.f_97736_ + 4)
            ty = my + 16;

        g.m_280509_(tx, ty, tx + tw, ty + th, 0xEE0D1117);
        g.m_280509_(tx, ty, tx + tw, ty + 1, COL_BORDER);
        g.m_280509_(tx, ty + th - 1, tx + tw, ty + th, COL_BORDER);
        g.m_280509_(tx, ty, tx + 1, ty + th, COL_BORDER);
        g.m_280509_(tx + tw - 1, ty, tx + tw, ty + th, COL_BORDER);

        int ly = ty + 5;
        for (Object[] line : lines) {
            String label = (String) line[0];
            String value = (String) line[1];
            // Colours are stored boxed in the Object array and unboxed here. A row with a value
            // draws its label in light grey and the value in the row colour.
            int col = (Integer) line[2];
            if (value == null) {
                g.m_280056_(this.f_96547_, label, tx + 6, ly, col, false);
            } else {
                g.m_280056_(this.f_96547_, label, tx + 6, ly, COL_LGRAY, false);
                g.m_280056_(this.f_96547_, value, tx + 6 + this.f_96547_.m_92895_(label), ly, col, false);
            }
            ly += 11;
        }
    }

    private void drawRA(GuiGraphics g, String text, int rightEdgeX, int y, int colour) {
        // The text starts at the edge minus its width: "$120" 20 px wide with edge 192 starts at
        // 172.
        g.m_280056_(this.f_96547_, text, rightEdgeX - this.f_96547_.m_92895_(text), y, colour, false);
    }

    private void drawChange(GuiGraphics g, double pct, int rightEdgeX, int y) {
        String text;
        int col;
        // Values are already percentages. |pct| below 0.5 shows a dash in grey; 1.23 gives "+1.2%"
        // in green; -0.7 gives "-0.7%" in red; 0.49 gives the dash.
        if (Math.abs(pct) < 0.5) {
            text = "\u2500";
            col = COL_GRAY;
        } else if (pct > 0) {
            text = String.format("+%.1f%%", pct);
            col = COL_GREEN;
        } else {
            text = String.format("%.1f%%", pct);
            col = COL_RED;
        }
        g.m_280056_(this.f_96547_, text, rightEdgeX - this.f_96547_.m_92895_(text), y, col, false);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mx, int my) {
        /* no vanilla title/inventory labels */ }

    // ── Market Confirm Popup ──

    private void drawConfirmPopup(GuiGraphics g, int mx, int my) {
        // Darkens the whole panel with 0xCC black, then draws the popup at left + 125, top + 86
        // using the same numbers as mkLayout.
        int sx = this.f_97735_, sy = this.f_97736_;
        g.m_280509_(sx, sy, sx + W, sy + H, 0xCC000000);

        int pw = 210, ph = 104;
        int px = sx + (W - pw) / 2, py = sy + (H - ph) / 2;
        drawPanel(g, px, py, pw, ph);
        int cx = sx + 230; // horizontal centre — same as mkLayout cx

        String action = confirmIsBuy ? "BUY" : "SELL";
        int actionCol = confirmIsBuy ? COL_BLUE : COL_YELLOW;
        String itemName = confirmItem.getDisplayName();
        // Names wider than pw - 24 = 186 px are cut to their first 14 characters plus two dots.
        if (this.f_96547_.m_92895_(itemName) > pw - 24)
            itemName = itemName.substring(0, 14) + "..";

        // py+8: action and item name
        g.m_280137_(this.f_96547_, action + ": " + itemName, cx, py + 8, actionCol);
        // py+20: unit price
        g.m_280137_(this.f_96547_, "$" + confirmUnitPrice + " each", cx, py + 20, COL_WHITE);

        // Qty row at py+36: [minus 18] qty label [plus 18] [MAX 28]
        int qtyY = py + 36;
        // The minus button spans cx - 32 to cx - 14 and plus spans cx + 14 to cx + 32, leaving 28
        // px for the centred "x" quantity text.
        mkMinusX = cx - 18 - 14; // = cx-32, minus is 18 wide so right edge = cx-14
        mkMinusY = qtyY;
        mkPlusX = cx + 14; // plus left edge = cx+14, right edge = cx+32
        mkPlusY = qtyY;
        mkMaxX = cx + 14 + 18 + 4; // MAX left edge = cx+36, right edge = cx+64
        mkMaxY = qtyY;

        // Hover uses inBounds, so the highlight follows the exact drawn rectangle while clicks use
        // btn's wider area.
        boolean hM = inBounds(mx, my, mkMinusX, mkMinusY, MK_QTY_W, MK_QTY_H);
        boolean hP = inBounds(mx, my, mkPlusX, mkPlusY, MK_QTY_W, MK_QTY_H);
        boolean hMax = inBounds(mx, my, mkMaxX, mkMaxY, MK_MAX_W, MK_MAX_H);

        // Minus button
        g.m_280509_(mkMinusX, mkMinusY, mkMinusX + MK_QTY_W, mkMinusY + MK_QTY_H,
                hM ? 0xFF555555 : 0xFF333333);
        g.m_280137_(this.f_96547_, "-", mkMinusX + MK_QTY_W / 2, mkMinusY + 3, COL_WHITE);

        // Qty display between minus and plus
        g.m_280137_(this.f_96547_, "x" + confirmQty, cx, qtyY + 3, COL_WHITE);

        // Plus button
        g.m_280509_(mkPlusX, mkPlusY, mkPlusX + MK_QTY_W, mkPlusY + MK_QTY_H,
                hP ? 0xFF555555 : 0xFF333333);
        g.m_280137_(this.f_96547_, "+", mkPlusX + MK_QTY_W / 2, mkPlusY + 3, COL_WHITE);

        // MAX button
        g.m_280509_(mkMaxX, mkMaxY, mkMaxX + MK_MAX_W, mkMaxY + MK_MAX_H,
                hMax ? 0xFF886600 : 0xFF554400);
        g.m_280137_(this.f_96547_, "MAX", mkMaxX + MK_MAX_W / 2, mkMaxY + 3, COL_GOLD);

        // Total cost label — py+60
        g.m_280137_(this.f_96547_, "Total: $" + (confirmUnitPrice * confirmQty), cx, py + 60, COL_GOLD);

        // Action row — py+78, height 14; spans [cx-52-4..cx-4] + gap + [cx+4..cx+56]
        int btnY = py + 78;
        // Confirm spans cx - 56 to cx - 4 and Cancel spans cx + 4 to cx + 56, the same numbers the
        // click handler computes.
        mkConfirmX = cx - 52 - 4;
        mkConfirmY = btnY;
        mkCancelX = cx + 4;
        mkCancelY = btnY;

        boolean hC = inBounds(mx, my, mkConfirmX, mkConfirmY, MK_BTN_W, MK_BTN_H);
        boolean hX = inBounds(mx, my, mkCancelX, mkCancelY, MK_BTN_W, MK_BTN_H);

        g.m_280509_(mkConfirmX, mkConfirmY, mkConfirmX + MK_BTN_W, mkConfirmY + MK_BTN_H,
                hC ? 0xFF1A7A3A : 0xFF0F5228);
        g.m_280137_(this.f_96547_, "Confirm", mkConfirmX + MK_BTN_W / 2, mkConfirmY + 3, COL_WHITE);

        g.m_280509_(mkCancelX, mkCancelY, mkCancelX + MK_BTN_W, mkCancelY + MK_BTN_H,
                hX ? 0xFF7A1A1A : 0xFF521010);
        g.m_280137_(this.f_96547_, "Cancel", mkCancelX + MK_BTN_W / 2, mkCancelY + 3, COL_WHITE);
    }

    // ── Trade Post Buy Confirm Popup ──

    private void drawTpBuyPopup(GuiGraphics g, int mx, int my) {
        // Same overlay and panel as the market confirm, 116 tall at top + 80, with an extra line
        // for the seller.
        int sx = this.f_97735_, sy = this.f_97736_;
        g.m_280509_(sx, sy, sx + W, sy + H, 0xCC000000);

        int pw = 210, ph = 116;
        int px = sx + (W - pw) / 2, py = sy + (H - ph) / 2;
        drawPanel(g, px, py, pw, ph);
        int cx = sx + 230; // horizontal centre — same as tpLayout() cx

        String itemName = tpConfirmListing.getItemStack().m_41786_().getString();
        // Same 14-character cut as the market popup when the name is wider than 186 px.
        if (this.f_96547_.m_92895_(itemName) > pw - 24)
            itemName = itemName.substring(0, 14) + "..";

        // py+8, py+19, py+30: title, seller, price
        g.m_280137_(this.f_96547_, "BUY: " + itemName, cx, py + 8, COL_TEAL);
        g.m_280137_(this.f_96547_, "from " + tpConfirmListing.getSellerName(),
                cx, py + 19, COL_LGRAY);
        g.m_280137_(this.f_96547_, "$" + tpConfirmListing.getPricePerUnit() + "/unit",
                cx, py + 30, COL_WHITE);

        // Qty row at py+46: [minus 18] qty label [plus 18] [MAX 28]
        int qtyY = py + 46;
        tpMinusX = cx - 18 - 14; // minus left edge = cx-32, right = cx-14
        tpMinusY = qtyY;
        tpPlusX = cx + 14; // plus left edge = cx+14, right = cx+32
        tpPlusY = qtyY;
        tpMaxX = cx + 14 + 18 + 4; // MAX left = cx+36, right = cx+64
        tpMaxY = qtyY;

        boolean hM = inBounds(mx, my, tpMinusX, tpMinusY, MK_QTY_W, MK_QTY_H);
        boolean hP = inBounds(mx, my, tpPlusX, tpPlusY, MK_QTY_W, MK_QTY_H);
        boolean hMax = inBounds(mx, my, tpMaxX, tpMaxY, MK_MAX_W, MK_MAX_H);

        // Minus button (w=18, same as market confirm)
        g.m_280509_(tpMinusX, tpMinusY, tpMinusX + MK_QTY_W, tpMinusY + MK_QTY_H,
                hM ? 0xFF555555 : 0xFF333333);
        g.m_280137_(this.f_96547_, "-", tpMinusX + MK_QTY_W / 2, tpMinusY + 3, COL_WHITE);

        // Qty display
        g.m_280137_(this.f_96547_, "x" + tpConfirmQty, cx, qtyY + 3, COL_WHITE);

        // Plus button
        g.m_280509_(tpPlusX, tpPlusY, tpPlusX + MK_QTY_W, tpPlusY + MK_QTY_H,
                hP ? 0xFF555555 : 0xFF333333);
        g.m_280137_(this.f_96547_, "+", tpPlusX + MK_QTY_W / 2, tpPlusY + 3, COL_WHITE);

        // MAX button
        g.m_280509_(tpMaxX, tpMaxY, tpMaxX + MK_MAX_W, tpMaxY + MK_MAX_H,
                hMax ? 0xFF886600 : 0xFF554400);
        g.m_280137_(this.f_96547_, "MAX", tpMaxX + MK_MAX_W / 2, tpMaxY + 3, COL_GOLD);

        // Total cost — py+70
        long total = tpConfirmListing.getPricePerUnit() * tpConfirmQty;
        g.m_280137_(this.f_96547_, "Total: $" + total, cx, py + 70, COL_GOLD);

        // Action row at py+90, button height 14
        // [cx-52-4..cx-4] + gap 4 + [cx+4..cx+56]
        int btnY = py + 90;
        tpConfirmX = cx - 52 - 4;
        tpConfirmY = btnY;
        tpCancelX = cx + 4;
        tpCancelY = btnY;

        boolean hC = inBounds(mx, my, tpConfirmX, tpConfirmY, MK_BTN_W, MK_BTN_H);
        boolean hX = inBounds(mx, my, tpCancelX, tpCancelY, MK_BTN_W, MK_BTN_H);

        g.m_280509_(tpConfirmX, tpConfirmY, tpConfirmX + MK_BTN_W, tpConfirmY + MK_BTN_H,
                hC ? 0xFF1A7A3A : 0xFF0F5228);
        g.m_280137_(this.f_96547_, "Confirm", tpConfirmX + MK_BTN_W / 2, tpConfirmY + 3, COL_WHITE);

        g.m_280509_(tpCancelX, tpCancelY, tpCancelX + MK_BTN_W, tpCancelY + MK_BTN_H,
                hX ? 0xFF7A1A1A : 0xFF521010);
        g.m_280137_(this.f_96547_, "Cancel", tpCancelX + MK_BTN_W / 2, tpCancelY + 3, COL_WHITE);
    }

    // ── Listing Price Popup ──

    private void drawListingPopup(GuiGraphics g, int mx, int my) {
        // Draws the price popup, storing button coordinates in the lp fields and estimating how
        // likely a listing at the current price is to sell. The estimate is display-only and
        // nothing here sends it anywhere.
        int sx = this.f_97735_, sy = this.f_97736_;
        g.m_280509_(sx, sy, sx + W, sy + H, 0xCC000000);

        int pw = 220, ph = 136;
        int px = sx + (W - pw) / 2, py = sy + (H - ph) / 2;
        drawPanel(g, px, py, pw, ph);

        int cx = sx + 230; // horizontal centre — same as lpLayout() cx

        // py+8, py+20: title, qty+market
        g.m_280137_(this.f_96547_, "LIST: " + listingItemName, cx, py + 8, COL_TEAL);
        g.m_280137_(this.f_96547_, "Qty: " + listingQty + "   Market: $" +
                this.f_97732_.getBuyPrice(listingItemId),
                cx, py + 20, COL_LGRAY);

        // py+38, py+52: label + price display
        g.m_280137_(this.f_96547_, "Price per unit:", cx, py + 38, COL_WHITE);
        // An empty price text shows "$_" while listingPrice holds its fallback of 1.
        String priceDisplay = "$" + (listingPriceStr.isEmpty() ? "_" : listingPriceStr);
        g.m_280137_(this.f_96547_, priceDisplay, cx, py + 52, COL_GOLD);

        // 6 adjust buttons (-50, -10, -1, +1, +10, +50), w=24 h=14, gap=3
        // Row total: 24*6 + 3*5 = 159px — starts at cx-79 so it's centred around cx
        int bw = 24, gap = 3;
        // Six 24 px buttons with 3 px gaps total 159 px, starting at cx - 79 so the row is
        // centred.
        int row1Y = py + 66;
        int row1W = bw * 6 + gap * 5;
        int row1X = cx - row1W / 2;

        lpMinus50X = row1X;
        lpMinus50Y = row1Y;
        lpMinus10X = row1X + bw + gap;
        lpMinus10Y = row1Y;
        lpMinus1X = row1X + (bw + gap) * 2;
        lpMinus1Y = row1Y;
        lpPlus1X = row1X + (bw + gap) * 3;
        lpPlus1Y = row1Y;
        lpPlus10X = row1X + (bw + gap) * 4;
        lpPlus10Y = row1Y;
        lpPlus50X = row1X + (bw + gap) * 5;
        lpPlus50Y = row1Y;

        boolean hM50 = inBounds(mx, my, lpMinus50X, row1Y, bw, 14);
        boolean hM10 = inBounds(mx, my, lpMinus10X, row1Y, bw, 14);
        boolean hM1 = inBounds(mx, my, lpMinus1X, row1Y, bw, 14);
        boolean hP1 = inBounds(mx, my, lpPlus1X, row1Y, bw, 14);
        boolean hP10 = inBounds(mx, my, lpPlus10X, row1Y, bw, 14);
        boolean hP50 = inBounds(mx, my, lpPlus50X, row1Y, bw, 14);

        g.m_280509_(lpMinus50X, row1Y, lpMinus50X + bw, row1Y + 14, hM50 ? 0xFF555555 : 0xFF333333);
        g.m_280137_(this.f_96547_, "-50", lpMinus50X + bw / 2, row1Y + 3, COL_RED);
        g.m_280509_(lpMinus10X, row1Y, lpMinus10X + bw, row1Y + 14, hM10 ? 0xFF555555 : 0xFF333333);
        g.m_280137_(this.f_96547_, "-10", lpMinus10X + bw / 2, row1Y + 3, COL_RED);
        g.m_280509_(lpMinus1X, row1Y, lpMinus1X + bw, row1Y + 14, hM1 ? 0xFF555555 : 0xFF333333);
        g.m_280137_(this.f_96547_, "-1", lpMinus1X + bw / 2, row1Y + 3, COL_RED);
        g.m_280509_(lpPlus1X, row1Y, lpPlus1X + bw, row1Y + 14, hP1 ? 0xFF555555 : 0xFF333333);
        g.m_280137_(this.f_96547_, "+1", lpPlus1X + bw / 2, row1Y + 3, COL_GREEN);
        g.m_280509_(lpPlus10X, row1Y, lpPlus10X + bw, row1Y + 14, hP10 ? 0xFF555555 : 0xFF333333);
        g.m_280137_(this.f_96547_, "+10", lpPlus10X + bw / 2, row1Y + 3, COL_GREEN);
        g.m_280509_(lpPlus50X, row1Y, lpPlus50X + bw, row1Y + 14, hP50 ? 0xFF555555 : 0xFF333333);
        g.m_280137_(this.f_96547_, "+50", lpPlus50X + bw / 2, row1Y + 3, COL_GREEN);
        // Hint below the adjust buttons
        g.m_280137_(this.f_96547_, "use buttons to adjust",
                cx, py + 84, COL_GRAY);

        // Buy chance indicator
        long medRef = this.f_97732_.getMedianBuyPrice(listingItemId);
        // At or above twice the reference price the popup shows a fixed warning instead of a
        // percentage.
        long neverFloor = medRef * 2L;
        String chanceLabel;
        int chanceColour;
        // No estimate is drawn when the reference price is 0 or below, since no ratio can be
        // formed.
        if (listingPrice <= 0 || medRef <= 0L) {
            chanceLabel = "";
            chanceColour = 0xFF888888;
        } else if (listingPrice >= neverFloor) {
            // At or above twice the median — will never sell
            chanceLabel = "\u00a7cWill never sell (above 2\u00d7 market)";
            chanceColour = 0xFFFF4444;
        } else {
            // Per-check chance, falling off as the price rises above the median
            double ratio = (double) listingPrice / (double) medRef;
            double raw;
            if (ratio <= 1.0)
                raw = 0.0511;
            else if (ratio <= 1.1) {
                double t = (ratio - 1.0) / 0.1;
                raw = 0.0511 - t * (0.0511 - 0.0391);
            } else if (ratio <= 1.2) {
                double t = (ratio - 1.1) / 0.1;
                raw = 0.0391 - t * (0.0391 - 0.0252);
            } else if (ratio <= 1.3) {
                double t = (ratio - 1.2) / 0.1;
                raw = 0.0252 - t * (0.0252 - 0.0177);
            } else if (ratio <= 1.5) {
                double t = (ratio - 1.3) / 0.2;
                raw = 0.0177 - t * (0.0177 - 0.0081);
            } else if (ratio <= 1.75) {
                double t = (ratio - 1.5) / 0.25;
                raw = 0.0081 - t * (0.0081 - 0.0026);
            } else {
                double t = (ratio - 1.75) / 0.25;
                raw = 0.0026 * (1.0 - t);
            }
            // Add demand modifier
            double demandMod = this.f_97732_.getDemandModifier(listingItemId);
            // The demand modifier is added before the cap and floor, so it can lift a price above
            // the curve or push it to 0.
            raw += demandMod;
            // Cap depends on supply: scarce items allow a higher per-check chance
            double supply = this.f_97732_.getSupply(listingItemId);
            // The cap is 0.08 at supply 0.35 or less and 0.02 at 1.8 or more, linear between with
            // 0.06 at 1.0. Supply 0.675 gives 0.07 and supply 1.4 gives 0.04.
            double cap;
            if (supply <= 0.35)
                cap = 0.08;
            else if (supply >= 1.8)
                cap = 0.02;
            else if (supply < 1.0)
                cap = 0.08 - (supply - 0.35) / 0.65 * (0.08 - 0.06);
            else
                cap = 0.06 - (supply - 1.0) / 0.8 * (0.06 - 0.02);
            // The per-check value is clamped into 0 to cap. With no demand modifier and supply
            // 1.0, ratio 1.15 keeps 0.03215, below the 0.06 cap.
            double perCheck = ratio > 2.0 ? 0.0 : Math.max(0.0, Math.min(cap, raw));
            // Cumulative chance over 20 checks
            int cumPct = (int) Math.round(
                    (1.0 - Math.pow(1.0 - perCheck, 20)) * 100.0);
            // The chance over 20 checks is 1 - (1 - p)^20. p = 0.03215 gives about 48%, and p =
            // 0.08 gives about 81%. It is capped at 99, so 100% is never shown.
            cumPct = Math.min(99, cumPct);
            // The bands are 65 and up green, 40 to 64 yellow, 15 to 39 orange with "slow sell",
            // and below 15 red with "unlikely".
            if (cumPct >= 65) {
                chanceLabel = "Buy chance: " + cumPct + "%";
                chanceColour = 0xFF44FF44;
            } else if (cumPct >= 40) {
                chanceLabel = "Buy chance: " + cumPct + "%";
                chanceColour = 0xFFFFDD00;
            } else if (cumPct >= 15) {
                chanceLabel = "Buy chance: " + cumPct + "% \u2014 slow sell";
                chanceColour = 0xFFFF8800;
            } else {
                chanceLabel = "Buy chance: " + cumPct + "% \u2014 unlikely";
                chanceColour = 0xFFFF4444;
            }
        }
        // Empty only when the reference price was missing, so in that case no line is drawn at py
        // + 94.
        if (!chanceLabel.isEmpty()) {
            g.m_280137_(this.f_96547_, chanceLabel, cx, py + 94, chanceColour);
        }

        // py+ph-22, height 14
        // [cx-52-4..cx-4] + gap + [cx+4..cx+56]
        lpConfirmX = cx - 52 - 4;
        // The action row sits 22 px above the popup's bottom edge; lpConfirm spans cx - 56 to cx -
        // 4 and lpCancel spans cx + 4 to cx + 56.
        lpConfirmY = py + ph - 22;
        lpCancelX = cx + 4;
        lpCancelY = py + ph - 22;

        boolean hC = inBounds(mx, my, lpConfirmX, lpConfirmY, MK_BTN_W, MK_BTN_H);
        boolean hX = inBounds(mx, my, lpCancelX, lpCancelY, MK_BTN_W, MK_BTN_H);

        g.m_280509_(lpConfirmX, lpConfirmY, lpConfirmX + MK_BTN_W, lpConfirmY + MK_BTN_H,
                hC ? 0xFF1A7A3A : 0xFF0F5228);
        g.m_280137_(this.f_96547_, "List It", lpConfirmX + MK_BTN_W / 2, lpConfirmY + 3, COL_WHITE);

        g.m_280509_(lpCancelX, lpCancelY, lpCancelX + MK_BTN_W, lpCancelY + MK_BTN_H,
                hX ? 0xFF7A1A1A : 0xFF521010);
        g.m_280137_(this.f_96547_, "Cancel", lpCancelX + MK_BTN_W / 2, lpCancelY + 3, COL_WHITE);
    }

    // ── Helpers ──

    private void drawPanel(GuiGraphics g, int px, int py, int pw, int ph) {
        // A filled panel with a 1 px border drawn as four thin rectangles on top of it.
        g.m_280509_(px, py, px + pw, py + ph, COL_PANEL);
        g.m_280509_(px, py, px + pw, py + 1, COL_BORDER);
        g.m_280509_(px, py + ph - 1, px + pw, py + ph, COL_BORDER);
        g.m_280509_(px, py, px + 1, py + ph, COL_BORDER);
        g.m_280509_(px + pw - 1, py, px + pw, py + ph, COL_BORDER);
    }

    private String formatBalance(long amount) {
        // One decimal after scaling: 1,234,567 gives "$1.2M", 1,500 gives "$1.5K", and 999 gives
        // "$999".
        if (amount >= 1_000_000)
            return String.format("$%.1fM", amount / 1_000_000.0);
        if (amount >= 1_000)
            return String.format("$%.1fK", amount / 1_000.0);
        return "$" + amount;
    }

    // ── Inventory Browse Popup ──

    /**
     * Returns a snapshot of player inventory slots 9-35 + hotbar (0-8).
     * Each entry: the ItemStack in that slot (may be empty).
     */
    private List<ItemStack> getPlayerInvSlots() {
        // With no player in f_91074_ the list is empty and the browser draws and accepts no slots.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null)
            return List.of();
        // Slots 9 to 35 come first and 0 to 8 last, giving 36 entries. List indices 0 to 26 fill
        // the top three grid rows and 27 to 35 the bottom row, the order both the renderer and the
        // click handler rely on.
        List<ItemStack> slots = new ArrayList<>();
        // Slots 9-35 (main inventory)
        for (int i = 9; i <= 35; i++)
            slots.add(player.m_150109_().m_8020_(i));
        // Slots 0-8 (hotbar)
        for (int i = 0; i < 9; i++)
            slots.add(player.m_150109_().m_8020_(i));
        // Holds the stacks returned by m_8020_ for those indices; the grid reads them on each call
        // rather than keeping a copy.
        return slots;
    }

    private void handleInvBrowseClick(double mx, double my, int btn) {
        // Hit areas are rebuilt from ibLayout for the Cancel button, the grid and the quantity
        // row. The price buttons use coordinates stored by the last drawInvBrowsePopup call.
        int[] ib = ibLayout();
        int px = ib[0], py = ib[1], pw = ib[2], ph = ib[3], cx = ib[4];

        // Cancel button
        if (btn(mx, my, px + pw - 50 - 8, py + 6, 50, 14)) {
            // Cancel takes priority over everything else in the popup.
            closeInvBrowse();
            return;
        }

        // Inventory grid — 4 rows of 9, starting at py+32, slot size 18
        List<ItemStack> slots = getPlayerInvSlots();
        // Same grid as the renderer: gridX = px + (280 - 162) / 2 = px + 59 and gridY = py + 32.
        int slotSize = 18;
        int gridX = px + (pw - 9 * slotSize) / 2;
        int gridY = py + 32;
        for (int i = 0; i < slots.size(); i++) {
            int col = i % 9, row = i / 9;
            int sx = gridX + col * slotSize, sy = gridY + row * slotSize;
            // Each slot's hit area is 17 by 17, leaving a 1 px gap between slots. Empty slots,
            // items with no registry key and items missing from MarketRegistry are skipped, so
            // clicking them does nothing.
            if (inBounds(mx, my, sx, sy, slotSize - 1, slotSize - 1)) {
                ItemStack stack = slots.get(i);
                if (stack.m_41619_())
                    continue;
                ResourceLocation rl = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                if (rl == null)
                    continue;
                String itemId = rl.toString();
                Optional<MarketItem> opt = MarketRegistry.getById(itemId);
                if (opt.isEmpty())
                    continue; // not in market registry

                // Count how many of this item are in inventory
                LocalPlayer player = Minecraft.m_91087_().f_91074_;
                // The count covers every inventory index below m_6643_() holding the same item id,
                // so split stacks add up: stacks of 64 and 20 give 84, which also becomes the
                // starting quantity.
                int totalAvail = 0;
                if (player != null) {
                    for (int j = 0; j < player.m_150109_().m_6643_(); j++) {
                        ItemStack s = player.m_150109_().m_8020_(j);
                        if (!s.m_41619_()
                                && ForgeRegistries.ITEMS.getKey(s.m_41720_()) != null
                                && ForgeRegistries.ITEMS.getKey(s.m_41720_()).toString().equals(itemId))
                            totalAvail += s.m_41613_();
                    }
                }
                long defaultP = this.f_97732_.getBuyPrice(itemId);
                long median = defaultP;
                // Clicking the already selected item deselects it by clearing only the id and
                // name; the other values are replaced on the next selection.
                if (itemId.equals(invSelectedItemId)) {
                    // second click on same item: deselect
                    invSelectedItemId = "";
                    invSelectedName = "";
                } else {
                    selectInvItem(itemId, opt.get().getDisplayName(), totalAvail, defaultP, median);
                }
                return;
            }
        }

        // Quantity and price controls — only active when item selected
        if (!invSelectedItemId.isEmpty()) {
            // Qty row: detailY+46, buttons 18 wide at cx-46 / cx+10, MAX at cx+32
            // Price row: detailY+92, 6 adjust buttons 40 wide (coords stored by the renderer)
            int detailY = py + 108;
            // The quantity row is at py + 108 + 46 = py + 154, with minus at cx - 46, plus at cx +
            // 10 and MAX at cx + 32, the same positions the renderer uses.
            int qtyY = detailY + 46;
            int btnY = py + ph - 22;
            int qMinX = cx - 46, qPluX = cx + 10, qMaxX = cx + 32;

            // Each control returns after acting, so one click triggers at most one change.
            if (btn(mx, my, qMinX, qtyY, 18, 14)) {
                adjustInvQty(-1);
                return;
            }
            if (btn(mx, my, qPluX, qtyY, 18, 14)) {
                adjustInvQty(1);
                return;
            }
            if (btn(mx, my, qMaxX, qtyY, 28, 14)) {
                invSelectedQty = invSelectedQtyMax;
                return;
            }
            // The price buttons are 40 wide here, matching ibBW in the renderer.
            int ibBW = 40;
            if (btn(mx, my, ibPrM50X, ibPrM50Y, ibBW, 14)) {
                adjustInvPrice(-50);
                return;
            }
            if (btn(mx, my, ibPrM10X, ibPrM10Y, ibBW, 14)) {
                adjustInvPrice(-10);
                return;
            }
            if (btn(mx, my, ibPrM1X, ibPrM1Y, ibBW, 14)) {
                adjustInvPrice(-1);
                return;
            }
            if (btn(mx, my, ibPrP1X, ibPrP1Y, ibBW, 14)) {
                adjustInvPrice(1);
                return;
            }
            if (btn(mx, my, ibPrP10X, ibPrP10Y, ibBW, 14)) {
                adjustInvPrice(10);
                return;
            }
            if (btn(mx, my, ibPrP50X, ibPrP50Y, ibBW, 14)) {
                adjustInvPrice(50);
                return;
            }
            // List It spans cx - 26 to cx + 26 at py + ph - 22 = py + 258. A click that hits
            // nothing leaves the popup open.
            if (btn(mx, my, cx - 26, btnY, 52, 14)) {
                submitInvListing();
                return;
            }
        }
    }

    private void drawInvBrowsePopup(GuiGraphics g, int mx, int my) {
        // Darkens the panel and draws a 280 by 280 popup. Its Cancel button is painted by hand
        // because the real widgets are hidden while the browser is open.
        int sx = this.f_97735_, sy = this.f_97736_;
        g.m_280509_(sx, sy, sx + W, sy + H, 0xCC000000);

        int pw = 280, ph = 280;
        int px = sx + (W - pw) / 2, py = sy + (H - ph) / 2;
        drawPanel(g, px, py, pw, ph);
        int cx = sx + 230; // horizontal centre — same as ibLayout cx

        g.m_280137_(this.f_96547_, "CURRENT INVENTORY", cx, py + 8, COL_TEAL);

        // Cancel button — top right, w=50 h=14
        ibCancelX = px + pw - 50 - 8;
        // Cancel is placed at the top right, 8 px inside the popup edge, at the same spot
        // handleInvBrowseClick tests.
        ibCancelY = py + 6;

        // Draw cancel widget manually (widgets are hidden when popup is open)
        boolean hX = inBounds(mx, my, ibCancelX, ibCancelY, 50, 14);
        // Hover colour comes from inBounds on the same 50 by 14 rectangle.
        g.m_280509_(ibCancelX, ibCancelY, ibCancelX + 50, ibCancelY + 14,
                hX ? 0xFF7A1A1A : 0xFF521010);
        g.m_280137_(this.f_96547_, "Cancel", ibCancelX + 25, ibCancelY + 3, COL_WHITE);

        // Inventory grid — 4 rows of 9, slot size 18px, starting at py+32
        List<ItemStack> slots = getPlayerInvSlots();
        // Grid sizes match handleInvBrowseClick; the two must change together or clicks land on
        // the wrong slot.
        int slotSize = 18;
        int gridW = 9 * slotSize;
        int gridX = px + (pw - gridW) / 2;
        int gridY = py + 32;

        for (int i = 0; i < slots.size(); i++) {
            int col = i % 9, row = i / 9;
            int slotX = gridX + col * slotSize;
            int slotY = gridY + row * slotSize;

            // Visual separator between main inventory and hotbar (after slot 26 = row 2 col 8)
            if (i == 27) { // first hotbar slot
                // At index 27 the row is 3, so slotY = gridY + 54 and the line sits at gridY + 52,
                // just above the hotbar row.
                g.m_280509_(gridX, slotY - 2, gridX + 9 * slotSize, slotY - 1, 0x44FFFFFF);
            }

            ItemStack stack = slots.get(i);
            boolean hovered = inBounds(mx, my, slotX, slotY, slotSize - 1, slotSize - 1);

            // Determine in-registry status
            boolean isRegistry = false;
            String slotItemId = "";
            if (!stack.m_41619_()) {
                ResourceLocation rl = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                if (rl != null) {
                    slotItemId = rl.toString();
                    isRegistry = MarketRegistry.getById(slotItemId).isPresent();
                }
            }

            // Selection is matched by item id, so every slot holding the selected item is
            // highlighted, not only the one clicked.
            boolean selected = !invSelectedItemId.isEmpty() && slotItemId.equals(invSelectedItemId);

            // Slot background
            if (selected) {
                g.m_280509_(slotX, slotY, slotX + slotSize - 1, slotY + slotSize - 1, 0x8800DDCC);
            } else if (hovered && isRegistry) {
                g.m_280509_(slotX, slotY, slotX + slotSize - 1, slotY + slotSize - 1, 0x44FFFFFF);
            } else {
                g.m_280509_(slotX, slotY, slotX + slotSize - 1, slotY + slotSize - 1, 0x22FFFFFF);
            }

            if (!stack.m_41619_()) {
                // Items not on the market are drawn and then covered with 0xAA black. Only market
                // items get the m_280370_ pass after their icon.
                if (!isRegistry) {
                    // Dim non-market items
                    g.m_280480_(stack, slotX + 1, slotY + 1);
                    g.m_280509_(slotX, slotY, slotX + slotSize - 1, slotY + slotSize - 1, 0xAA000000);
                } else {
                    g.m_280480_(stack, slotX + 1, slotY + 1);
                    g.m_280370_(this.f_96547_, stack, slotX + 1, slotY + 1);
                }
            }
        }

        // Detail section below the grid (3rd inventory row ends at ~gridY+54, hotbar ends ~gridY+72)
        int detailY = py + 108;
        // The detail area starts at py + 108, below the four grid rows that end at gridY + 72 = py
        // + 104.
        if (!invSelectedItemId.isEmpty()) {
            g.m_280509_(px + 4, detailY, px + pw - 4, detailY + 1, 0x44FFFFFF);

            g.m_280137_(this.f_96547_, invSelectedName, cx, detailY + 6, COL_WHITE);
            g.m_280137_(this.f_96547_,
                    "Available: " + invSelectedQtyMax + "   Market: $"
                            + this.f_97732_.getBuyPrice(invSelectedItemId),
                    cx, detailY + 18, COL_LGRAY);

            // detailY+34: "Select Quantity" label
            g.m_280137_(this.f_96547_, "Select Quantity", cx, detailY + 34, COL_LGRAY);

            // detailY+46: qty row — minus at cx-46, plus at cx+10, MAX at cx+32
            int qtyY = detailY + 46;
            int qMinX = cx - 46, qPluX = cx + 10, qMaxX = cx + 32;
            int qRH = 14;
            ibQtyMinusX = qMinX;
            ibQtyMinusY = qtyY;
            ibQtyPlusX = qPluX;
            ibQtyPlusY = qtyY;
            ibQtyMaxX = qMaxX;
            ibQtyMaxY = qtyY;
            boolean hQM = inBounds(mx, my, qMinX, qtyY, 18, qRH);
            boolean hQP = inBounds(mx, my, qPluX, qtyY, 18, qRH);
            boolean hMax = inBounds(mx, my, qMaxX, qtyY, 28, qRH);
            g.m_280509_(qMinX, qtyY, qMinX + 18, qtyY + qRH, hQM ? 0xFF555555 : 0xFF333333);
            g.m_280137_(this.f_96547_, "-", qMinX + 9, qtyY + 3, COL_WHITE);
            // The quantity text is centred at cx - 14, between minus (ending at cx - 28) and plus
            // (starting at cx + 10).
            g.m_280137_(this.f_96547_, "x" + invSelectedQty, cx - 14, qtyY + 3, COL_WHITE);
            g.m_280509_(qPluX, qtyY, qPluX + 18, qtyY + qRH, hQP ? 0xFF555555 : 0xFF333333);
            g.m_280137_(this.f_96547_, "+", qPluX + 9, qtyY + 3, COL_WHITE);
            g.m_280509_(qMaxX, qtyY, qMaxX + 28, qtyY + qRH, hMax ? 0xFF886600 : 0xFF554400);
            g.m_280137_(this.f_96547_, "MAX", qMaxX + 14, qtyY + 3, COL_GOLD);

            // detailY+66: price label, detailY+78: price display
            g.m_280137_(this.f_96547_, "Price per unit:", cx, detailY + 66, COL_LGRAY);
            String priceDisplay = "$" + (invSelectedPriceStr.isEmpty() ? "_" : invSelectedPriceStr);
            g.m_280137_(this.f_96547_, priceDisplay, cx, detailY + 78, COL_GOLD);

            // detailY+92: 6 adjust buttons -50 -10 -1 +1 +10 +50
            // w=40 h=14, total = 40*6 + 4*5 = 260, centred within popup
            int ibBW = 40, ibGap = 4;
            // Six 40 px buttons with 4 px gaps total 260 px, so btnBaseX = px + (280 - 260) / 2 =
            // px + 10. The positions are saved into the ibPr fields for the click handler.
            int row3TotalW = ibBW * 6 + ibGap * 5;
            int btnBaseX = px + (pw - row3TotalW) / 2;
            int priceY = detailY + 92;

            ibPrM50X = btnBaseX;
            ibPrM50Y = priceY;
            ibPrM10X = btnBaseX + (ibBW + ibGap);
            ibPrM10Y = priceY;
            ibPrM1X = btnBaseX + (ibBW + ibGap) * 2;
            ibPrM1Y = priceY;
            ibPrP1X = btnBaseX + (ibBW + ibGap) * 3;
            ibPrP1Y = priceY;
            ibPrP10X = btnBaseX + (ibBW + ibGap) * 4;
            ibPrP10Y = priceY;
            ibPrP50X = btnBaseX + (ibBW + ibGap) * 5;
            ibPrP50Y = priceY;

            boolean hM50 = inBounds(mx, my, ibPrM50X, priceY, ibBW, 14);
            boolean hM10 = inBounds(mx, my, ibPrM10X, priceY, ibBW, 14);
            boolean hM1 = inBounds(mx, my, ibPrM1X, priceY, ibBW, 14);
            boolean hP1 = inBounds(mx, my, ibPrP1X, priceY, ibBW, 14);
            boolean hP10 = inBounds(mx, my, ibPrP10X, priceY, ibBW, 14);
            boolean hP50 = inBounds(mx, my, ibPrP50X, priceY, ibBW, 14);

            g.m_280509_(ibPrM50X, priceY, ibPrM50X + ibBW, priceY + 14, hM50 ? 0xFF555555 : 0xFF333333);
            g.m_280137_(this.f_96547_, "-50", ibPrM50X + ibBW / 2, priceY + 3, COL_RED);
            g.m_280509_(ibPrM10X, priceY, ibPrM10X + ibBW, priceY + 14, hM10 ? 0xFF555555 : 0xFF333333);
            g.m_280137_(this.f_96547_, "-10", ibPrM10X + ibBW / 2, priceY + 3, COL_RED);
            g.m_280509_(ibPrM1X, priceY, ibPrM1X + ibBW, priceY + 14, hM1 ? 0xFF555555 : 0xFF333333);
            g.m_280137_(this.f_96547_, "-1", ibPrM1X + ibBW / 2, priceY + 3, COL_RED);
            g.m_280509_(ibPrP1X, priceY, ibPrP1X + ibBW, priceY + 14, hP1 ? 0xFF555555 : 0xFF333333);
            g.m_280137_(this.f_96547_, "+1", ibPrP1X + ibBW / 2, priceY + 3, COL_GREEN);
            g.m_280509_(ibPrP10X, priceY, ibPrP10X + ibBW, priceY + 14, hP10 ? 0xFF555555 : 0xFF333333);
            g.m_280137_(this.f_96547_, "+10", ibPrP10X + ibBW / 2, priceY + 3, COL_GREEN);
            g.m_280509_(ibPrP50X, priceY, ibPrP50X + ibBW, priceY + 14, hP50 ? 0xFF555555 : 0xFF333333);
            g.m_280137_(this.f_96547_, "+50", ibPrP50X + ibBW / 2, priceY + 3, COL_GREEN);

            // Buy chance indicator
            long medRef = this.f_97732_.getMedianBuyPrice(invSelectedItemId);
            // The same per-check curve, demand modifier, supply cap and 20-check total as
            // drawListingPopup, applied to invSelectedPrice. A change to the formula has to be
            // made in both places to keep the two popups in agreement.
            long neverFloor = medRef * 2L;
            String chanceLabel;
            int chanceColour;
            if (invSelectedPrice <= 0 || medRef <= 0L) {
                chanceLabel = "";
                chanceColour = 0xFF888888;
            } else if (invSelectedPrice >= neverFloor) {
                chanceLabel = "\u00a7cWill never sell (above 2\u00d7 market)";
                chanceColour = 0xFFFF4444;
            } else {
                // For a reference of 100 and a price of 115, the ratio is 1.15 and the result
                // follows the same steps as the listing popup, about 48% at supply 1.0 with no
                // demand modifier.
                double ratio = (double) invSelectedPrice / (double) medRef;
                double raw;
                if (ratio <= 1.0)
                    raw = 0.0511;
                else if (ratio <= 1.1) {
                    double t = (ratio - 1.0) / 0.1;
                    raw = 0.0511 - t * (0.0511 - 0.0391);
                } else if (ratio <= 1.2) {
                    double t = (ratio - 1.1) / 0.1;
                    raw = 0.0391 - t * (0.0391 - 0.0252);
                } else if (ratio <= 1.3) {
                    double t = (ratio - 1.2) / 0.1;
                    raw = 0.0252 - t * (0.0252 - 0.0177);
                } else if (ratio <= 1.5) {
                    double t = (ratio - 1.3) / 0.2;
                    raw = 0.0177 - t * (0.0177 - 0.0081);
                } else if (ratio <= 1.75) {
                    double t = (ratio - 1.5) / 0.25;
                    raw = 0.0081 - t * (0.0081 - 0.0026);
                } else {
                    double t = (ratio - 1.75) / 0.25;
                    raw = 0.0026 * (1.0 - t);
                }
                double demandMod = this.f_97732_.getDemandModifier(invSelectedItemId);
                raw += demandMod;
                double supply = this.f_97732_.getSupply(invSelectedItemId);
                double cap;
                if (supply <= 0.35)
                    cap = 0.08;
                else if (supply >= 1.8)
                    cap = 0.02;
                else if (supply < 1.0)
                    cap = 0.08 - (supply - 0.35) / 0.65 * (0.08 - 0.06);
                else
                    cap = 0.06 - (supply - 1.0) / 0.8 * (0.06 - 0.02);
                double perCheck = ratio > 2.0 ? 0.0 : Math.max(0.0, Math.min(cap, raw));
                // The estimate is drawn 6 px below the price buttons, at priceY + 20.
                int cumPct = (int) Math.round((1.0 - Math.pow(1.0 - perCheck, 20)) * 100.0);
                cumPct = Math.min(99, cumPct);
                if (cumPct >= 65) {
                    chanceLabel = "Buy chance: " + cumPct + "%";
                    chanceColour = 0xFF44FF44;
                } else if (cumPct >= 40) {
                    chanceLabel = "Buy chance: " + cumPct + "%";
                    chanceColour = 0xFFFFDD00;
                } else if (cumPct >= 15) {
                    chanceLabel = "Buy chance: " + cumPct + "% \u2014 slow sell";
                    chanceColour = 0xFFFF8800;
                } else {
                    chanceLabel = "Buy chance: " + cumPct + "% \u2014 unlikely";
                    chanceColour = 0xFFFF4444;
                }
            }
            if (!chanceLabel.isEmpty())
                g.m_280137_(this.f_96547_, chanceLabel, cx, priceY + 14 + 6, chanceColour);

            // Fee info: 3% base, scales up to 12% when overpriced
            long medRefFee = this.f_97732_.getMedianBuyPrice(invSelectedItemId);
            // A missing reference price gives a ratio of 1.0, so the fee falls back to the base
            // rate.
            double ratioFee = medRefFee > 0 ? (double) invSelectedPrice / medRefFee : 1.0;
            // The rate is the base PlayerListingData.LISTING_FEE_RATE times 1 plus how far the
            // ratio exceeds 1, capped at 0.12. At ratio 1.0 or below it is the base rate; at ratio
            // 1.5 it is 1.5 times the base, unless that passes 0.12.
            double feeRate = Math.min(0.12, PlayerListingData.LISTING_FEE_RATE * (1.0 + Math.max(0.0, ratioFee - 1.0)));
            // The fee is rounded and then kept at 1 or more: an amount of 0.8 rounds to 1, and 0.3
            // rounds to 0 but is raised to 1. The shown Total is price times quantity before any
            // fee.
            long fee = Math.max(1L, Math.round(invSelectedPrice * invSelectedQty * feeRate));
            // Fee info label — py+ph-36
            g.m_280137_(this.f_96547_,
                    "Fee: $" + fee + " (" + (int) Math.round(feeRate * 100) + "%)"
                            + "   Total: $" + (invSelectedPrice * invSelectedQty),
                    cx, py + ph - 36, COL_LGRAY);

            // List It button — py+ph-22, w=52 h=14, centred at cx
            ibConfirmX = cx - 26;
            // List It is centred on cx, the same 52 by 14 rectangle that handleInvBrowseClick
            // tests.
            ibConfirmY = py + ph - 22;
            boolean hC = inBounds(mx, my, ibConfirmX, ibConfirmY, 52, 14);
            g.m_280509_(ibConfirmX, ibConfirmY, ibConfirmX + 52, ibConfirmY + 14,
                    hC ? 0xFF1A7A3A : 0xFF0F5228);
            g.m_280137_(this.f_96547_, "List It", cx, ibConfirmY + 3, COL_WHITE);

        } else {
            // No item selected yet
            g.m_280137_(this.f_96547_, "Click an item to select it", cx, detailY + 10, COL_GRAY);
            g.m_280137_(this.f_96547_, "\u00a78Dimmed items are not on the market", cx, detailY + 26, 0xFF555555);
        }
    }

    /** Expected fill from tier weights interpolated by price ratio. */
    private static int calcExpectedFillDisplay(double ratio) {
        // Each tier array sums to 1.0, so any linear blend between two of them also sums to 1 and
        // the result is a weighted average of the midpoints.
        double[] cheap = { 0.10, 0.20, 0.30, 0.40 };
        double[] market = { 0.40, 0.30, 0.20, 0.10 };
        double[] high = { 0.70, 0.20, 0.08, 0.02 };
        double[] greedy = { 0.80, 0.15, 0.04, 0.01 };
        // Interpolate tiers: 1-8%, 9-16%, 17-32%, 33-64% → midpoints 4.5, 12.5, 24.5, 48.5
        double[] w;
        // The anchors are ratio 0.8 or less for the cheap tier, 1.0 for the market tier, 1.3 for
        // the high tier and 1.5 or more for the greedy tier, blended linearly in between.
        if (ratio <= 0.8) {
            w = cheap.clone();
        } else if (ratio <= 1.0) {
            w = new double[4];
            double t = (ratio - 0.8) / 0.2;
            for (int i = 0; i < 4; i++)
                w[i] = cheap[i] + t * (market[i] - cheap[i]);
        } else if (ratio <= 1.3) {
            w = new double[4];
            double t = (ratio - 1.0) / 0.3;
            for (int i = 0; i < 4; i++)
                w[i] = market[i] + t * (high[i] - market[i]);
        } else if (ratio <= 1.5) {
            w = new double[4];
            double t = (ratio - 1.3) / 0.2;
            for (int i = 0; i < 4; i++)
                w[i] = high[i] + t * (greedy[i] - high[i]);
        } else {
            w = greedy.clone();
        }
        // Worked values: ratio 0.8 gives 0.45 + 2.5 + 7.35 + 19.4 = 29.7, returned as 30. Ratio
        // 1.15 blends market and high halfway to weights 0.55, 0.25, 0.14 and 0.06, giving 11.94,
        // returned as 12. Ratio 1.5 or more gives 6.94, returned as 7.
        double[] mids = { 4.5, 12.5, 24.5, 48.5 };
        double exp = 0;
        for (int i = 0; i < 4; i++)
            exp += w[i] * mids[i];
        // Rounded to the nearest whole number; with every midpoint at 48.5 or less, the result
        // stays between 5 and 49.
        return (int) Math.round(exp);
    }

}
