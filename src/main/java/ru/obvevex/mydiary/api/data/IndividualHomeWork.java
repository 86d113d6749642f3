package ru.obvevex.mydiary.api.data;

/**
 * A homework task with a fixed title telling its kind, its name and a link ("" when none).
 */
public class IndividualHomeWork {
    private String title;
    private String name;
    private String url;

    public IndividualHomeWork(String title, String name, String url) {
        this.title = title;
        this.name = name;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
