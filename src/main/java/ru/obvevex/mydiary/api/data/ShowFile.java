package ru.obvevex.mydiary.api.data;

/**
 * A link to open from a lesson.
 */
public class ShowFile {
    private String title;
    private String url;

    public ShowFile(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
