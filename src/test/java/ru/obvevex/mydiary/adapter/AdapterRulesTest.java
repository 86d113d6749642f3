/*
 * Builds AdapterFinal and AdapterProgress over in-memory Subject and Progress lists and reads back
 * the views they return, without the network. Each test passes one row view back into getView for
 * another position, as a list recycles rows, to check that no value of the previous item is left
 * behind. For final marks, word marks are shown as a letter with a legend that clicks open and
 * close. Unreadable values such as "null" and "0" are shown empty. For progress, each bar is the
 * average times ten, and values above five or that are not numbers give an empty bar.
 */
package ru.obvevex.mydiary.adapter;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.obvevex.mydiary.R;
import ru.obvevex.mydiary.ServerTestBase;
import ru.obvevex.mydiary.api.data.Progress;
import ru.obvevex.mydiary.api.data.Subject;

/** How the final marks and progress rows show their values. */
public class AdapterRulesTest extends ServerTestBase {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Wraps each mark in brackets so that empty marks still show as "[]" and the string keeps the
     * positions.
     */
    private static String marks(View row) {
        ViewGroup container = row.findViewById(R.id.listitem_final_marksContainer);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < container.getChildCount(); i++) {
            b.append('[').append(((TextView) container.getChildAt(i).findViewById(R.id.title)).getText()).append(']');
        }
        return b.toString();
    }

    @Test
    public void finalWordMarksBecomeTheirLetterWithALegend() {
        // The eight marks mix digits, two word marks, the texts "null" and "0", and other text
        // ("4+", "ab"), so each kind's rule can be seen in one row.
        Subject words = new Subject("Физкультура", new ArrayList<>(Arrays.asList("5", "зачтено", "не зачтено", "4+", "null", "0", "зачтено", "ab")));
        Subject numbers = new Subject("Алгебра", new ArrayList<>(Arrays.asList("4", "5", "", "", "", "", "", "3")));
        Subject music = new Subject("Музыка", new ArrayList<>(Arrays.asList("зачтено")));
        AdapterFinal adapter = new AdapterFinal(context, new ArrayList<>(List.of(words, numbers, music)), new ListView(context));

        View row = adapter.getView(0, null, null);
        // Each word mark becomes its first letter, "null" and "0" become empty, and any other
        // text, such as "4+" or "ab", is shown as given.
        assertEquals("[5][з][н][4+][][][з][ab]", marks(row));
        TextView legend = row.findViewById(R.id.marks_description_text);
        String text = legend.getText().toString();
        assertTrue(text.contains("з — зачтено\n"));
        assertTrue(text.contains("н — не зачтено\n"));
        // Only two legend lines, although one word mark occurs twice: the legend lists each
        // distinct word once.
        assertEquals(2, text.split("\n").length);
        // Each click on the row toggles the legend between shown and hidden.
        row.performClick();
        assertEquals(View.VISIBLE, legend.getVisibility());
        row.performClick();
        assertEquals(View.GONE, legend.getVisibility());

        // the same row given to a subject without word marks shows its marks and no legend
        assertSame(row, adapter.getView(1, row, null));
        assertEquals("[4][5][][][][][][3]", marks(row));
        assertEquals(View.GONE, legend.getVisibility());
        // Rows without word marks get no click listener, so a recycled row cannot open a stale
        // legend.
        assertFalse(row.hasOnClickListeners());
        // bound again, as when scrolled back, the word marks keep their letters and legend
        adapter.getView(0, row, null);
        assertEquals("[5][з][н][4+][][][з][ab]", marks(row));
        assertEquals(text, legend.getText().toString());
        // an open legend is closed when the row is given to another subject with word marks
        row.performClick();
        // The legend is opened first, so this checks that rebinding closes it and rebuilds it for
        // the music subject's one word mark.
        adapter.getView(2, row, null);
        assertEquals("з — зачтено\n", legend.getText().toString());
        assertEquals(View.GONE, legend.getVisibility());
    }

    @Test
    public void progressBarsAreTenTimesTheAverageUpToFive() {
        // The first item covers a fractional average, an average of exactly five and one above
        // five; the second covers a fraction that gets cut, a non-number and an empty value.
        AdapterProgress adapter = new AdapterProgress(context, new ArrayList<>(List.of(
                progress("4.5", "5", "5.1"), progress("3.99", "abc", ""))));
        View row = adapter.getView(0, null, null);
        // 4.5 × 10 = 45.
        assertEquals(45, bar(row, R.id.progressbar_self));
        assertEquals(50, bar(row, R.id.progressbar_classyear));
        // 5.1 is above five, so the bar stays at 0 while the text below still shows "5.1".
        assertEquals(0, bar(row, R.id.progressbar_level));
        assertEquals("5.1", ((TextView) row.findViewById(R.id.listitem_progress_level)).getText().toString());

        // the same row given to the next item keeps none of the first item's values
        row = adapter.getView(1, row, null);
        // 3.99 × 10 = 39.9, shown as 39: the fraction is dropped, not rounded.
        assertEquals(39, bar(row, R.id.progressbar_self));
        assertEquals("abc", ((TextView) row.findViewById(R.id.listitem_progress_classyear)).getText().toString());
        // A value that is not a number is shown as text and leaves its bar at 0, not at the 50 the
        // recycled row held.
        assertEquals(0, bar(row, R.id.progressbar_classyear));
        assertEquals("", ((TextView) row.findViewById(R.id.listitem_progress_level)).getText().toString());
    }

    private static Progress progress(String self, String classYear, String level) {
        Progress p = new Progress();
        p.setTitle("Математика");
        p.setSelf(self);
        p.setClassYear(classYear);
        p.setLevel(level);
        return p;
    }

    private static int bar(View row, int id) {
        return ((ProgressBar) row.findViewById(id)).getProgress();
    }
}
