/*
 * Hands out the process-wide default EventBus so callers share one bus.
 */
package ru.obvevex.mydiary.busevent;

import org.greenrobot.eventbus.EventBus;

/**
 * Singleton шина событий.
 **/

public class BusProvider {
    public static EventBus getInstance() {
        return EventBus.getDefault();
    }
}
