package ru.obvevex.mydiary.api.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A file attached to a lesson: its title and links. The placeholder cached for lessons without
 * materials is not real; real is a stored field, so it reads back the same from the cache.
 */
public class AdditionalMaterial {
    private int lessonId;
    private String title;
    private List<String> urls;
    private boolean real = true;

    public AdditionalMaterial(int lessonId, String title, List<String> urls) {
        this.lessonId = lessonId;
        this.title = title;
        this.urls = urls == null ? new ArrayList<String>() : urls;
    }

    public static AdditionalMaterial getEmptyInstanceForDb() {
        AdditionalMaterial material = new AdditionalMaterial(-1, null, null);
        material.real = false;
        return material;
    }

    public void addUrl(String url) {
        urls.add(url);
    }

    public String getTitle() {
        return title;
    }

    public List<String> getUrls() {
        return urls;
    }

    public boolean isReal() {
        return real;
    }
}
