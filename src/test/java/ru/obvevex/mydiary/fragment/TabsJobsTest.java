package ru.obvevex.mydiary.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.time.Duration;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.annotation.Config;

import ru.obvevex.mydiary.ActivityMain;
import ru.obvevex.mydiary.R;
import ru.obvevex.mydiary.api.data.Meeting;
import ru.obvevex.mydiary.api.data.Progress;
import ru.obvevex.mydiary.api.data.Score;
import ru.obvevex.mydiary.api.data.ScoreItem;
import ru.obvevex.mydiary.view.HorizScrollView;

/** The progress, scores, meetings and final tabs of the main screen. */
public class TabsJobsTest extends MainScreenBase {
    @Test
    public void progressShowsAveragesWithBarsAndOpensScores() {
        ActivityMain main = openMain();
        tapTab(main, 1);
        ListView list = loadedList(main);
        assertEquals("2 четверть", text(main, R.id.progress_title));
        ListAdapter adapter = list.getAdapter();
        assertEquals(5, adapter.getCount());
        assertEquals("Все предметы", ((Progress) adapter.getItem(0)).getTitle());
        Progress math = (Progress) adapter.getItem(3);
        assertEquals("Математика", math.getTitle());
        View row = adapter.getView(3, null, list);
        assertEquals("4.55", text(row, R.id.listitem_progress_self));
        assertEquals("4.24", text(row, R.id.listitem_progress_classyear));
        assertEquals("4.17", text(row, R.id.listitem_progress_level));
        assertEquals(45, ((ProgressBar) row.findViewById(R.id.progressbar_self)).getProgress());
        assertEquals(41, ((ProgressBar) row.findViewById(R.id.progressbar_level)).getProgress());

        // the result is cached: a new progress screen fills at once, before any request returns
        tapTab(main, 2);
        tapTab(main, 1);
        assertEquals(5, ((ListView) main.findViewById(R.id.pull_refresh_list)).getAdapter().getCount());
    }

    @Test
    public void scoresOfOneSubjectOrAllAndBackToProgress() {
        ActivityMain main = openMain();
        tapTab(main, 1);
        loadedList(main).performItemClick(null, 3, 3);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainContainer) instanceof FragmentScore);
        assertEquals("Математика", text(main, R.id.fragment_scores_title));
        ExpandableListAdapter scores = loadedScores(main);
        assertEquals(9, scores.getGroupCount());
        assertEquals("2025-11-10", ((Score) scores.getGroup(0)).getDate());
        for (int i = 0; i < scores.getGroupCount(); i++) {
            for (ScoreItem item : ((Score) scores.getGroup(i)).getScoreItems()) assertEquals("Математика", item.getSubject());
        }
        assertEquals("5/4", ((Score) scores.getGroup(3)).getScoreItems().get(0).getMarks().get(0).getMark());

        // Back returns to the progress screen and its tab
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainContainer) instanceof FragmentProgress);
        assertEquals(1, ((TabHost) main.findViewById(R.id.tabhost_search_options)).getCurrentTab());

        // the summary row opens the scores of all subjects, one group per date in date order
        loadedList(main).performItemClick(null, 0, 0);
        assertEquals("Все предметы", text(main, R.id.fragment_scores_title));
        scores = loadedScores(main);
        assertEquals("2025-11-05", ((Score) scores.getGroup(0)).getDate());
        String previous = "";
        boolean several = false;
        for (int i = 0; i < scores.getGroupCount(); i++) {
            Score score = (Score) scores.getGroup(i);
            assertTrue(score.getDate().compareTo(previous) > 0);
            previous = score.getDate();
            several |= score.getScoreItems().size() > 1;
        }
        assertTrue(several);
    }

    private static ExpandableListAdapter loadedScores(ActivityMain main) {
        ExpandableListView list = main.findViewById(R.id.pull_refresh_list);
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() > 0);
        return list.getExpandableListAdapter();
    }

    @Test
    public void meetingsListTheChildsClassMeetings() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Yakutsk"));
        ActivityMain main = openMain();
        tapTab(main, 2);
        ListView list = loadedList(main);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Родительское собрание 5А", ((Meeting) list.getAdapter().getItem(0)).getTitle());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Встреча с психологом", text(row, R.id.listitem_meeting_title));
        assertEquals("Актовый зал", text(row, R.id.listitem_meeting_place));
        assertEquals("18:00", text(row, R.id.listitem_meeting_dateTime));
        // the rows leave the app's time zone as it was
        assertEquals("Asia/Yakutsk", TimeZone.getDefault().getID());
    }

    /** On a narrow screen, where the marks of a row don't fit and scroll. */
    @Test
    @Config(qualifiers = "w150dp-h640dp")
    public void finalMarksByPeriodWithLegendScrollingTogether() {
        ActivityMain main = openMain();
        tapTab(main, 3);
        // the screen stopped while its marks load asks for them again on its return, and its refresh ends
        controller.pause().stop().restart().resume();
        ListView list = loadedList(main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        assertEquals("2025/2026 учебный год", text(main, R.id.header_year_period));
        assertEquals("1Ч 2Ч 3Ч 4Ч Г", texts(main.findViewById(R.id.header_periods_container)));
        assertEquals(1 + 7, list.getAdapter().getCount());

        // scrolling the periods row moves the marks of every row shown
        HorizScrollView header = main.findViewById(R.id.listitem_final_horizontalScrollView);
        header.scrollTo(20, 0);
        assertEquals(20, header.getScrollX());
        assertTrue(list.getChildCount() > 2);
        for (int i = 1; i < list.getChildCount(); i++) {
            assertEquals(20, list.getChildAt(i).findViewById(R.id.listitem_final_horizontalScrollView).getScrollX());
        }
        // the period titles sit over the mark columns
        View marks = list.getChildAt(1).findViewById(R.id.listitem_final_marksContainer);
        assertEquals(main.findViewById(R.id.header_periods_container).getWidth(), marks.getWidth());
        list.setSelection(6);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(6 - list.getFirstVisiblePosition());

        // the word mark is shortened to its letter, and a tap on the row shows the legend
        assertEquals("Физкультура", text(row, R.id.listitem_final_title));
        assertEquals("з    ", texts(row.findViewById(R.id.listitem_final_marksContainer)));
        TextView legend = row.findViewById(R.id.marks_description_text);
        assertEquals("з — зачтено\n", legend.getText().toString());
        assertEquals(View.GONE, legend.getVisibility());
        row.performClick();
        assertEquals(View.VISIBLE, legend.getVisibility());

        // after a switch to the second child, who has no word marks, no row keeps the first child's legend
        ListView children = childrenPopup(main).getContentView().findViewById(R.id.popup_childs_list_childs);
        children.performItemClick(null, 1, 1);
        waitFor(() -> list.getAdapter().getCount() == 1 + 9);
        assertEquals("Английский язык", text(list.getChildAt(3), R.id.listitem_final_title));
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).performClick();
            assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.marks_description_text).getVisibility());
        }
    }

    /** The texts of a row of text views, joined by spaces. */
    private static String texts(ViewGroup group) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (i > 0) b.append(' ');
            b.append(((TextView) group.getChildAt(i).findViewById(R.id.title)).getText());
        }
        return b.toString();
    }
}
