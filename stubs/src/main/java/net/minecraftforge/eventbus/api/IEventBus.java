// Stand-in for Forge 47 net.minecraftforge.eventbus.api.IEventBus: only the members TelreTro and the host call.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Registers the @SubscribeEvent instance methods of target, each for its parameter's event type. */
    void register(Object target);

    /** Registers a listener for the event type of its parameter. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Calls every listener whose event type the event is an instance of, in registration order. */
    boolean post(Event event);
}
