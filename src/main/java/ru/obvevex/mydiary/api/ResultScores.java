package ru.obvevex.mydiary.api;

import java.util.ArrayList;

import ru.obvevex.mydiary.api.data.Score;

/**
 * The list exists from the start, since RequestScores adds to it.
 */
public class ResultScores extends Result {
    private ArrayList<Score> scores = new ArrayList<>();

    public ArrayList<Score> getScores() {
        return scores;
    }
}
