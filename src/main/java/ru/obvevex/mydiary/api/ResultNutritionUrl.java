/*
 * Holds the link from a nutrition request; url stays null until set.
 */
package ru.obvevex.mydiary.api;

public class ResultNutritionUrl extends Result {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
