/*
 * Orders Score objects by date, earlier first, by parsing their yyyy-MM-dd dates to epoch
 * milliseconds.
 */
package ru.obvevex.mydiary.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Locale;

import ru.obvevex.mydiary.api.data.Score;

public class ScoreComparator implements Comparator<Score> {

    /**
     * A fresh formatter per call; if either date fails to parse, the pair compares as equal and
     * the trace is printed.
     */
    @Override
    public int compare(Score o1, Score o2) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(Constants.SCORE_DATE_FORMAT, Locale.getDefault());
            Long first = format.parse(o1.getDate()).getTime();
            Long second = format.parse(o2.getDate()).getTime();
            return first.compareTo(second);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
