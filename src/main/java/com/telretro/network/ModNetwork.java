/*
 * Sets up the one Forge network channel the mod sends its packets over, and gives every packet
 * type on it a numeric id. The channel object is created when the class loads. register() then
 * adds the packet types one by one, taking each id from a shared static counter. For every type it
 * supplies an encoder, a decoder and a handler. Both client and server must call register() once,
 * and in the same order, before any packet is sent.
 */
package com.telretro.network;

import com.telretro.network.packet.BuyItemPacket;
import com.telretro.network.packet.BuyListingPacket;
import com.telretro.network.packet.CreateListingPacket;
import com.telretro.network.packet.DelistPacket;
import com.telretro.network.packet.RepayLoanPacket;
import com.telretro.network.packet.SellItemPacket;
import com.telretro.network.packet.SubmitContributionPacket;
import com.telretro.network.packet.SubmitLoanPacket;
import com.telretro.network.packet.SyncBalancePacket;
import com.telretro.network.packet.SyncDemandPacket;
import com.telretro.network.packet.SyncListingsPacket;
import com.telretro.network.packet.SyncLoansPacket;
import com.telretro.network.packet.SyncMarketDataPacket;
import com.telretro.network.packet.SyncPendingCollateralPacket;
import com.telretro.network.packet.SyncPendingItemsPacket;
import com.telretro.network.packet.SyncTreasuryDataPacket;
import com.telretro.network.packet.TransferMoneyPacket;
import com.telretro.network.packet.WithdrawCollateralPacket;
import com.telretro.network.packet.WithdrawPendingItemPacket;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class ModNetwork {

    /**
     * Sent as the protocol version in the handshake and checked by both acceptance predicates
     * below. Changing it to, say, "2" makes a peer still on "1" fail the check, so the connection
     * is refused.
     */
    private static final String VERSION = "1";

    /**
     * The first supplier tells the other side which version this side runs. The two predicates
     * accept a remote version only when it equals VERSION exactly, and they apply to the client
     * and server sides in turn. Any other string, including one sent when the remote side lacks
     * the channel, fails equals.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("telretro", "main"),
            () -> VERSION,
            VERSION::equals,
            VERSION::equals
    );

    /**
     * Next free discriminator. It is static and is never reset, so a second call to register()
     * would continue from 19 rather than start again at 0.
     */
    private static int id = 0;

    /**
     * Each registration takes id and then increments it, so the ids run from 0 to 18 across the 19
     * packet types, in the order written here. The id is what goes on the wire to identify the
     * type. Reordering, inserting or removing a line shifts every later id, so both sides must run
     * the same version of this method.
     */
    public static void register() {
        // Gets id 0. encode writes the packet into a buffer, decode rebuilds it on the receiving
        // side, and handle then acts on it.
        CHANNEL.registerMessage(id++, BuyItemPacket.class,
                BuyItemPacket::encode, BuyItemPacket::decode, BuyItemPacket::handle);
        CHANNEL.registerMessage(id++, SellItemPacket.class,
                SellItemPacket::encode, SellItemPacket::decode, SellItemPacket::handle);
        CHANNEL.registerMessage(id++, TransferMoneyPacket.class,
                TransferMoneyPacket::encode, TransferMoneyPacket::decode, TransferMoneyPacket::handle);
        CHANNEL.registerMessage(id++, WithdrawPendingItemPacket.class,
                WithdrawPendingItemPacket::encode, WithdrawPendingItemPacket::decode, WithdrawPendingItemPacket::handle);
        CHANNEL.registerMessage(id++, SyncBalancePacket.class,
                SyncBalancePacket::encode, SyncBalancePacket::decode, SyncBalancePacket::handle);
        CHANNEL.registerMessage(id++, SyncMarketDataPacket.class,
                SyncMarketDataPacket::encode, SyncMarketDataPacket::decode, SyncMarketDataPacket::handle);
        CHANNEL.registerMessage(id++, SyncPendingItemsPacket.class,
                SyncPendingItemsPacket::encode, SyncPendingItemsPacket::decode, SyncPendingItemsPacket::handle);
        CHANNEL.registerMessage(id++, SyncListingsPacket.class,
                SyncListingsPacket::encode, SyncListingsPacket::decode, SyncListingsPacket::handle);
        CHANNEL.registerMessage(id++, CreateListingPacket.class,
                CreateListingPacket::encode, CreateListingPacket::decode, CreateListingPacket::handle);
        CHANNEL.registerMessage(id++, BuyListingPacket.class,
                BuyListingPacket::encode, BuyListingPacket::decode, BuyListingPacket::handle);
        CHANNEL.registerMessage(id++, DelistPacket.class,
                DelistPacket::encode, DelistPacket::decode, DelistPacket::handle);
        CHANNEL.registerMessage(id++, SyncDemandPacket.class,
                SyncDemandPacket::encode, SyncDemandPacket::decode, SyncDemandPacket::handle);
        // Treasury packets
        CHANNEL.registerMessage(id++, SyncLoansPacket.class,
                SyncLoansPacket::encode, SyncLoansPacket::decode, SyncLoansPacket::handle);
        // Id 13. It directly follows SyncLoansPacket at 12, so the treasury group starts right
        // after SyncDemandPacket at 11.
        CHANNEL.registerMessage(id++, SyncTreasuryDataPacket.class,
                SyncTreasuryDataPacket::encode, SyncTreasuryDataPacket::decode, SyncTreasuryDataPacket::handle);
        CHANNEL.registerMessage(id++, SubmitLoanPacket.class,
                SubmitLoanPacket::encode, SubmitLoanPacket::decode, SubmitLoanPacket::handle);
        CHANNEL.registerMessage(id++, RepayLoanPacket.class,
                RepayLoanPacket::encode, RepayLoanPacket::decode, RepayLoanPacket::handle);
        CHANNEL.registerMessage(id++, SyncPendingCollateralPacket.class,
                SyncPendingCollateralPacket::encode, SyncPendingCollateralPacket::decode, SyncPendingCollateralPacket::handle);
        CHANNEL.registerMessage(id++, WithdrawCollateralPacket.class,
                WithdrawCollateralPacket::encode, WithdrawCollateralPacket::decode, WithdrawCollateralPacket::handle);
        // Last entry, with id 18. Adding new packet types after this line leaves every existing id
        // unchanged.
        CHANNEL.registerMessage(id++, SubmitContributionPacket.class,
                SubmitContributionPacket::encode, SubmitContributionPacket::decode, SubmitContributionPacket::handle);
    }
}
