/*
 * Relays player login and logout events to the ServerRequestManager of the player's server, and
 * calls ServerRequestManager.invalidate when the server begins stopping.
 */
package com.telretro.handler;

import com.telretro.request.ServerRequestManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class PlayerEventHandler {

    @SubscribeEvent
    public void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only ServerPlayer instances carry the f_8924_ field needed to look up the manager.
        if (event.getEntity() instanceof ServerPlayer sp) {
            if (sp.f_8924_ == null) return; // no server reference available
            ServerRequestManager.get(sp.f_8924_).onPlayerJoin(sp);
        }
    }

    @SubscribeEvent
    public void onPlayerLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            if (sp.f_8924_ == null) return;
            ServerRequestManager.get(sp.f_8924_).onPlayerLeave(sp);
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // A static call, so it needs no server reference from the event.
        ServerRequestManager.invalidate();
    }
}
