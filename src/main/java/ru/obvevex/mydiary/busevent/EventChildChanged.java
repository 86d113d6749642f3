package ru.obvevex.mydiary.busevent;

import ru.obvevex.mydiary.api.data.Child;

/**
 * Posted when another child is selected.
 */
public class EventChildChanged {
    private final Child child;

    public EventChildChanged(Child child) {
        this.child = child;
    }
}
