/*
 * Exercises ActivityMain's diary screen against the shared stub server for child 1 of the parent
 * account, and supplies static helpers that DiaryPagesTest imports. FragmentDiary keeps its day
 * pages in a ViewPager whose child fragments are tagged "fragment" plus the position; position
 * 1000 is the chosen date, and 999 and 1001 are its neighbours. The helpers find a page, wait
 * until its lessons are shown, expand a lesson and gather the texts of its row. Each test logs in,
 * opens the main screen and waits for today's diary to be cached. It then sets the date and checks
 * what the pages show.
 */
package ru.obvevex.mydiary.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.obvevex.mydiary.ActivityMain;
import ru.obvevex.mydiary.R;
import ru.obvevex.mydiary.ServerTestBase;
import ru.obvevex.mydiary.api.RequestDiary;
import ru.obvevex.mydiary.api.ResultDiary;
import ru.obvevex.mydiary.api.data.Lesson;
import ru.obvevex.mydiary.manager.DataManager;
import ru.obvevex.mydiary.manager.UserInfoManager;
import ru.obvevex.mydiary.tools.DateTools;

/** The diary screen: days, calendar, remarks and attachments, for child 1 (5А) of the parent account. */
public class DiaryJobsTest extends ServerTestBase {
    /**
     * Monday 15.12.2025, a date with lessons on the stub server; DiaryPagesTest reuses it too.
     */
    static final String MONDAY = "15.12.2025";
    private ActivityController<ActivityMain> controller;
    private ActivityMain main;

    /**
     * Returns null until FragmentDiary has created the page at that position.
     */
    static FragmentDiaryDay page(ActivityMain main, int position) {
        FragmentDiary diary = (FragmentDiary) main.getSupportFragmentManager().findFragmentByTag("diary");
        return (FragmentDiaryDay) diary.getChildFragmentManager().findFragmentByTag("fragment" + position);
    }

    /** The lesson list of a page once its lessons are shown. */
    static ExpandableListView lessons(ActivityMain main, int position) {
        // Polls until the page exists, has a view and its adapter holds at least one lesson, so
        // callers never read a list that is still loading.
        waitFor(() -> page(main, position) != null && page(main, position).getView() != null
                && list(page(main, position)).getExpandableListAdapter().getGroupCount() > 0);
        return list(page(main, position));
    }

    static ExpandableListView list(FragmentDiaryDay page) {
        return page.getView().findViewById(R.id.pull_refresh_expandable_list);
    }

    static String errorText(FragmentDiaryDay page) {
        return ((TextView) page.getView().findViewById(R.id.error_field)).getText().toString();
    }

    /** Expands one lesson and returns its shown row. */
    static View expand(ExpandableListView list, int group) {
        list.expandGroup(group);
        // Idles the main looper so the list lays out the new child row before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // With every earlier lesson collapsed and the list scrolled to its top, the child row sits
        // right after its group's row: expanding group 1 puts that row at view index 2. A lesson
        // left expanded above it shifts this index, which is why diaryByDay collapses lesson 0
        // first.
        return list.getChildAt(group + 1);
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // The walk is depth-first in child order, so the list follows the on-screen order; hidden
        // TextViews are skipped.
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    static TextView textView(View view, String text) {
        // Returns the first TextView, depth-first, whose text equals the given one exactly, or
        // null if none matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = textView(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @After
    public void close() {
        // Only when open ran; destroying the activity keeps one test's screen from outliving the
        // test.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** The main screen after the parent's login: its first day (today) loads, then the date is picked. */
    private void open(String date) {
        assertNull(logIn(PARENT, PARENT_PASSWORD).getError());
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        main = controller.get();
        // Waiting for today's diary in the cache lets the first load finish before the date
        // changes, so it cannot mix with the load for the chosen date.
        waitFor(() -> DataManager.getInstance().getResultDiary(1, DateTools.getToday()) != null);
        UserInfoManager.setDate(date);
    }

    @Test
    public void diaryByDay() {
        open(MONDAY);
        // Page 1000 shows Monday itself.
        ExpandableListView list = lessons(main, 1000);
        assertEquals(4, list.getExpandableListAdapter().getGroupCount());
        // The collapsed row shows the discipline, the date with the lesson's times, and the mark.
        assertEquals(List.of("Математика", MONDAY + " (08:30 - 09:15)", "5"), texts(list.getChildAt(0)));
        Lesson maths = (Lesson) list.getExpandableListAdapter().getGroup(0);
        // Materials arrive by a separate request after the lessons; expanding earlier would show
        // the row without them.
        waitFor(() -> maths.getAdditionalMaterials() != null);
        List<String> shown = texts(expand(list, 0));
        for (String text : new String[] {"Смирнова Ольга Ивановна", "201", "Обыкновенные дроби", "Учебник, с. 112, № 450–453",
                "Индивидуальное д/з", "Карточка с задачами", serverUrl + "files/worksheet.pdf", "Рабочий лист к уроку",
                "Памятка по дробям", serverUrl + "files/reading.txt", "Задание к следующему уроку", "Выучить правило на с. 110",
                "5  (Ответ у доски)  \nУверенный ответ"}) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
        // Collapsed so that lesson 1's child row lands at index 2 in expand.
        list.collapseGroup(0);
        assertTrue(texts(expand(list, 1)).contains("Забыл тетрадь"));
        // the neighbouring days came with the same request: Sunday's kind text
        assertEquals("Выходной день", errorText(page(main, 999)));

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1001);
        // Moving the pager to 1001 advances the chosen date one day, and both the header and
        // UserInfoManager follow.
        assertEquals("16", ((TextView) main.findViewById(R.id.header_diary_day_number)).getText().toString());
        assertEquals("16.12.2025", UserInfoManager.getDate());
        list = lessons(main, 1001);
        assertEquals("История", ((Lesson) list.getExpandableListAdapter().getGroup(2)).getDiscipline());
        assertTrue(texts(expand(list, 2)).contains("Опоздание на 10 минут"));
    }

    /**
     * The qualifiers give a wide landscape tablet screen, where the diary shows a TabHost of
     * weekdays.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletWeekdayTabs() {
        open(MONDAY);
        TabHost days = main.findViewById(R.id.tabhost_diary);
        assertEquals(View.VISIBLE, days.getVisibility());
        assertEquals("Понедельник", days.getCurrentTabTag());
        // Tab 4 is Friday of the chosen week: Monday 15 plus four days gives 19.12.2025.
        tapTab(main, R.id.tabhost_diary, 4);
        assertEquals("19.12.2025", UserInfoManager.getDate());
        assertEquals("19", ((TextView) main.findViewById(R.id.header_diary_day_number)).getText().toString());
        // After a tab change the pager still shows the chosen date at page 1000.
        assertEquals("19.12.2025 (08:30 - 09:15)", texts(lessons(main, 1000).getChildAt(0)).get(1));
        tapTab(main, R.id.tabhost_diary, 0);
        assertEquals(MONDAY, UserInfoManager.getDate());
        // Going back to tab 0 also marks its tab view as selected.
        assertTrue(days.getTabWidget().getChildTabViewAt(0).isSelected());
    }

    @Test
    public void calendarPicksDate() {
        open(MONDAY);
        // Waits for the page so the calendar is tapped only after the load.
        lessons(main, 1000);
        main.findViewById(R.id.calendar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(15, dialog.getDatePicker().getDayOfMonth());
        // DatePicker counts months from zero, so 11 is December.
        assertEquals(11, dialog.getDatePicker().getMonth());
        assertEquals(2025, dialog.getDatePicker().getYear());
        // Picking 17 December and confirming moves the diary to Wednesday 17.12.2025.
        dialog.updateDate(2025, 11, 17);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("17.12.2025", UserInfoManager.getDate());
        assertEquals("17", ((TextView) main.findViewById(R.id.header_diary_day_number)).getText().toString());
        assertEquals("Среда", ((TextView) main.findViewById(R.id.header_diary_day_name)).getText().toString());
        assertEquals("17.12.2025 (08:30 - 09:15)", texts(lessons(main, 1000).getChildAt(0)).get(1));
        // another screen opened next shows the same date
        tapTab(main, 1);
        // The screen opened by tapTab(main, 1) shows the same day in its header, so the chosen
        // date carries over.
        assertEquals("17", ((TextView) main.findViewById(R.id.header_diary_day_number)).getText().toString());
    }

    @Test
    public void remarkSeenByParent() {
        String wednesday = "17.12.2025";
        open(wednesday);
        ExpandableListView list = lessons(main, 1000);
        // Showing the remark's row is what marks it seen.
        assertTrue(texts(expand(list, 0)).contains("Разговаривал на уроке"));
        waitFor(() -> !TextUtils.isEmpty(cachedLesson(wednesday).getRemarkSeenTime()));

        // A fresh request must return the cached seen time and remark id, so the mark reached the
        // server and not only the cache.
        ResultDiary fresh = (ResultDiary) new RequestDiary(1, wednesday, wednesday).execute();
        Lesson read = fresh.getDays().get(0).getLessons().get(0);
        assertEquals(cachedLesson(wednesday).getRemarkSeenTime(), read.getRemarkSeenTime());
        assertEquals(cachedLesson(wednesday).getRemarkId(), read.getRemarkId());
    }

    private static Lesson cachedLesson(String date) {
        // First lesson of the first day in child 1's cached result for the date.
        ResultDiary cached = (ResultDiary) DataManager.getInstance().getResultDiary(1, date).getObject();
        return cached.getDays().get(0).getLessons().get(0);
    }

    @Test
    public void attachmentOpensAndHomeworkCopies() {
        open(MONDAY);
        ExpandableListView list = lessons(main, 1000);
        View row = expand(list, 0);
        // A long click on the homework copies its text and shows a toast.
        textView(row, "Учебник, с. 112, № 450–453").performLongClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Учебник, с. 112, № 450–453", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Домашнее задание скопировано", ShadowToast.getTextOfLatestToast());

        textView(row, serverUrl + "files/worksheet.pdf").performClick();
        // A tap on a link with a file extension downloads the file before starting an activity;
        // the wait covers the download.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started intent is a chooser that carries the viewer intent under EXTRA_INTENT.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        Uri uri = view.getData();
        // Removing the last segment leaves the provider's download path.
        assertEquals("content://ru.obvevex.mydiary.provider/download/", uri.toString().replace(uri.getLastPathSegment(), ""));
        // The downloaded copy sits in the cache's download folder, named by the URI's last
        // segment.
        File file = new File(new File(main.getCacheDir(), "download"), uri.getLastPathSegment());
        // The name ends in _worksheet.pdf; the test does not fix the part before it.
        assertTrue(uri.getLastPathSegment().endsWith("_worksheet.pdf"));
        // Its size equals the stub file's, so the whole file was saved.
        assertEquals(new File("stubs/server/files/worksheet.pdf").length(), file.length());
    }
}
