/*
 * Holds the directory's school servers next to Result's error; servers stays null until setServers
 * runs.
 */
package ru.obvevex.mydiary.api;

import java.util.ArrayList;

public class ResultServers extends Result {
    private ArrayList<Server> servers;

    public ArrayList<Server> getServers() {
        return servers;
    }

    public void setServers(ArrayList<Server> servers) {
        this.servers = servers;
    }
}
