/*
 * Holds one directory entry. Only name and url can be read back; features and the extended_version
 * flag are stored but have no getters.
 */
package ru.obvevex.mydiary.api;

import java.util.ArrayList;

/**
 * One school server of the directory list.
 */
public class Server {
    private String name;
    private String url;
    private ArrayList<String> features;
    /**
     * False unless setExtended_version is called, since the constructor does not set it.
     */
    private boolean extended_version;

    public Server(String name, String url, ArrayList<String> features) {
        this.name = name;
        this.url = url;
        this.features = features;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public void setExtended_version(boolean extended_version) {
        this.extended_version = extended_version;
    }
}
