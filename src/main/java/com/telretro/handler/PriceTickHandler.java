/*
 * At the end of each server tick, advances the request, market event, listing and loan managers,
 * then drifts all prices once DRIFT_INTERVAL_TICKS of game time has passed since the drift time
 * stored in MarketPriceData.
 */
package com.telretro.handler;

import com.telretro.data.LoanData;
import com.telretro.data.MarketPriceData;
import com.telretro.data.PlayerListingData;
import com.telretro.market.MarketEventManager;
import com.telretro.market.PriceManager;
import com.telretro.request.ServerRequestManager;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class PriceTickHandler {

    private static final long DRIFT_INTERVAL_TICKS = 1200L; // one minute

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Skips the start phase so all of this runs once per tick, not twice.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();

        ServerRequestManager.tick(server);
        MarketEventManager.tick(server);
        PlayerListingData.tick(server);
        LoanData.tick(server);

        MarketPriceData data = MarketPriceData.get(server);
        long now = server.m_129783_().m_46467_();
        // With the last drift at 5000, the next one runs once now reaches 6200.
        if (now - data.getLastDriftGameTime() >= DRIFT_INTERVAL_TICKS) {
            PriceManager.driftAll(server);
            // Stores now rather than last plus the interval, so a long gap gives one drift.
            data.setLastDriftGameTime(now);
        }
    }
}
