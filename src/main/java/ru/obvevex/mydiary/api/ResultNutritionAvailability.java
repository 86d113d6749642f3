/*
 * Holds whether nutrition is available. available stays false until set, so a result never filled
 * reads as unavailable.
 */
package ru.obvevex.mydiary.api;

public class ResultNutritionAvailability extends Result {
    private boolean available;

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }
}
