/*
 * Shows a paged diary: a ViewPager of 4000 day pages in which each page index maps to a date by
 * its distance from mCurrentPage, applied to the date held in UserInfoManager, plus weekday tabs
 * that appear only in tablet mode. Swipes, tab clicks and bus events keep the pager, tabs, header
 * and stored date in step, and date or child changes rebuild every page. Callers get diary days
 * and lesson materials through getDiaryDayData and getAdditionalMaterialsData, which answer from a
 * fresh DataManager cache or queue a callback. While a three-day flag is set, they hold back the
 * network request until three calls have arrived, so one request covers the whole batch. Finished
 * tasks cache each result, call the matching callbacks and clear their queue entries, and
 * handleRemarkSeen reports a viewed remark and patches the cached lesson.
 */
package ru.obvevex.mydiary.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.obvevex.mydiary.CacheObject;
import ru.obvevex.mydiary.R;
import ru.obvevex.mydiary.adapter.FragmentStatePagerAdapter;
import ru.obvevex.mydiary.api.RequestAdditionalMaterials;
import ru.obvevex.mydiary.api.RequestDiary;
import ru.obvevex.mydiary.api.RequestMarkRemarkSeen;
import ru.obvevex.mydiary.api.Result;
import ru.obvevex.mydiary.api.ResultAdditionalMaterials;
import ru.obvevex.mydiary.api.ResultDiary;
import ru.obvevex.mydiary.api.data.AdditionalMaterial;
import ru.obvevex.mydiary.api.data.Child;
import ru.obvevex.mydiary.api.data.Day;
import ru.obvevex.mydiary.api.data.Lesson;
import ru.obvevex.mydiary.api.data.UserInfo;
import ru.obvevex.mydiary.busevent.BusProvider;
import ru.obvevex.mydiary.busevent.EventChildChanged;
import ru.obvevex.mydiary.busevent.EventDateChanged;
import ru.obvevex.mydiary.dialog.DialogCalendar;
import ru.obvevex.mydiary.manager.AsyncRequest;
import ru.obvevex.mydiary.manager.DataManager;
import ru.obvevex.mydiary.manager.UserInfoManager;
import ru.obvevex.mydiary.tools.DateTools;
import ru.obvevex.mydiary.tools.Logger;
import ru.obvevex.mydiary.tools.Tools;

/**
 * Acts as its own TabContentFactory and OnTabChangeListener, so each weekday tab gets an empty
 * placeholder view and a tab click only changes the stored date.
 */
public class FragmentDiary extends FragmentOtto implements TabHost.TabContentFactory,
        TabHost.OnTabChangeListener {

    private static final String TAG = "FragmentDiary";
    private static final String BUNDLE_PAGE = "page";
    /**
     * Number of counted calls per data kind after which the first batched request is released,
     * while the matching three-day flag is set.
     */
    private static final int ACTIVE_PAGES_COUNT = 3;

    private TabHost mTabs;
    private TextView mTVDayNumber;
    private TextView mTVDayName;
    private TextView mTVMonthYear;

    private AdapterDiaryPager mPagerAdapter;
    /**
     * Starts at 4000 / 4 = 1000, the page that shows the stored date, leaving 1000 pages before it
     * and 2999 after it; every page date is computed relative to this index.
     */
    private int mCurrentPage = AdapterDiaryPager.DAYS_PAGE_COUNT / 4;

    /**
     * Waiting diary callbacks keyed by date string; requestDiaryDays turns the key set into the
     * date range to fetch.
     */
    private Map<String, DiaryDayDataCallback> diaryCallbacks = new HashMap<>();
    /**
     * Dates queued or in flight; getDiaryDayData ignores calls for these dates until a task's
     * cleanup removes them.
     */
    private Set<String> processingDiaryDates = new HashSet<>();
    /**
     * While true, queued diary requests are held until needToLoadDiaryDateForThreeDays has counted
     * three calls; eventDateChanged sets it back to true.
     */
    boolean threeDaysLoad = true;
    private int handledDiaryDataRequestsCount;

    /**
     * Waiting material callbacks keyed by the caller's own lesson id list, so lookups depend on
     * List equality of the ids it holds.
     */
    private Map<List<Integer>, AdditionalMaterialsDataCallback> additionalMaterialsCallbacks = new HashMap<>();
    /**
     * Lesson ids queued or in flight; getAdditionalMaterialsData strips these from new calls.
     */
    private Set<Integer> processingAdditionalMaterialsIds = new HashSet<>();
    boolean threeDaysLoadAdditionalMaterials = true;
    private int handledAdditionalMaterialRequestsCount;

    /**
     * Remark ids the server has confirmed as seen during this fragment instance; an id is added
     * only after a successful request.
     */
    private Set<Long> seenRemarkIds = new HashSet<>();

    /**
     * Kept so requestDiaryDays can cancel the previous diary task before starting one over a wider
     * date set.
     */
    private AsyncGetDiary asyncGetDiary;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View v = inflater.inflate(R.layout.fragment_diary, null);

        //create and set adapter
        mPagerAdapter = new AdapterDiaryPager(getChildFragmentManager());
        //setup layout

        mTabs = v.findViewById(R.id.tabhost_diary);
        initTabs(mTabs);

        v.findViewById(R.id.calendar).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCalendar();
            }
        });

        final ViewPager pager = v.findViewById(R.id.pager);
        pager.setAdapter(mPagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int p) {
                // The date is computed before mCurrentPage is updated, because getDateViewPager
                // measures the offset from the old current page: with mCurrentPage 1000 and p 1001
                // the offset is 1.
                String date = getDateViewPager(p);
                setTab(date);
                //чтобы избежать ненужного вызова onDateChanged и перезагрузки даты:
                BusProvider.getInstance().unregister(FragmentDiary.this);
                UserInfoManager.setDate(date);
                BusProvider.getInstance().register(FragmentDiary.this);
                // Only now does the new page become the reference, so from here
                // getDateViewPager(p) returns the stored date itself.
                mCurrentPage = p;

                //чтобы данные актуальные для даты отображались после свайпа:
                FragmentDiaryDay d = (FragmentDiaryDay) getChildFragmentManager().findFragmentByTag("fragment" + mCurrentPage);
                // When no fragment carries that tag, no date is pushed; a page created later gets
                // its date from getItem instead.
                if (d != null) {
                    d.setDate(date);
                }

                updateDateViews(date);
            }

        });

        mTVDayNumber = v.findViewById(R.id.header_diary_day_number);
        mTVDayName = v.findViewById(R.id.header_diary_day_name);
        mTVMonthYear = v.findViewById(R.id.header_diary_monthYear);

        // On recreation the saved index replaces 1000, so page dates stay anchored to the page
        // that was current; setCurrentItem is called only on a fresh start.
        if (savedInstanceState != null) {
            mCurrentPage = savedInstanceState
                    .getInt(BUNDLE_PAGE);
        } else {
            pager.setCurrentItem(mCurrentPage);
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the reference page so the page-to-date mapping survives recreation.
        outState.putInt(BUNDLE_PAGE, mCurrentPage);
        super.onSaveInstanceState(outState);
    }

    /**
     * Shifts the stored date by p - mCurrentPage: with mCurrentPage 1000, page 998 gives offset -2
     * and page 1000 gives the stored date itself.
     */
    private String getDateViewPager(int p) {
        return DateTools.getDateOffset(UserInfoManager.getDate(), p - mCurrentPage);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventDateChanged(EventDateChanged event) {
        if (event == null) return;
        String date = event.getDate();
        if (date == null) return;

        // mCurrentPage is kept, so the current page index now maps to the new stored date.
        setTab(date);
        updateDateViews(date);
        handledDiaryDataRequestsCount = 0; // сбрасывек счетчик запросов дневника
        threeDaysLoad = true; //чтобы можно было сразу загрузить три дня вперед
        // eventDateChanged re-arms this flag but does not zero
        // handledAdditionalMaterialRequestsCount.
        threeDaysLoadAdditionalMaterials =
                true; //чтобы можно было сразу загрузить три дня вперед, с доп. мат.

        // Because getItemPosition returns POSITION_NONE, this drops and recreates every page with
        // dates recomputed from the new stored date.
        mPagerAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventChildChanged(EventChildChanged event) {
        // Same full rebuild for a child change; the data methods read the current child from
        // UserInfoManager on each call.
        mPagerAdapter.notifyDataSetChanged();
    }

    private void updateDateViews(String date) {
        String number = DateTools.getDay(date);
        mTVDayNumber.setText(number);
        // getDayIndex is also the index into WEEK_DAYS, the same index setTab uses to pick a tab.
        String day = DateTools.WEEK_DAYS[DateTools.getDayIndex(date)];
        mTVDayName.setText(day);
        String monthYear = DateTools.getMonthYear(date);
        mTVMonthYear.setText(monthYear);
    }

    private void showCalendar() {
        FragmentManager fm = getChildFragmentManager();
        DialogCalendar c = new DialogCalendar();
        c.show(fm, "dialog");
    }

    private void initTabs(TabHost tabs) {
        // Tabs exist only in tablet mode; elsewhere the TabHost is hidden, setup is skipped and no
        // tabs or listener are added.
        if (!Tools.isTabletMode()) {
            tabs.setVisibility(View.GONE);
            return;
        }
        tabs.setup();
        tabs.getTabWidget().setDividerDrawable(null);
        // One tab per WEEK_DAYS entry, tagged with the weekday name, so the tab index matches
        // getDayIndex and the tag is what onTabChanged receives.
        for (int i = 0; i < DateTools.WEEK_DAYS.length; i++) {
            TabHost.TabSpec spec = createTabSpec(DateTools.WEEK_DAYS[i]);
            tabs.addTab(spec);
        }
        // The listener is attached only after all tabs are added, so selecting the first added tab
        // does not write a date.
        tabs.setOnTabChangedListener(this);
    }

    private TabHost.TabSpec createTabSpec(String tag) {
        TabHost.TabSpec spec = mTabs.newTabSpec(tag);
        spec.setContent(this);
        spec.setIndicator(createIndicator(tag));
        return spec;
    }

    private View createIndicator(String day) {
        View indicatorView = LayoutInflater.from(mContext).inflate(
                R.layout.tab_days_diary, null);
        TextView tvDay = indicatorView
                .findViewById(R.id.tab_diary_title);
        tvDay.setText(day);
        return indicatorView;
    }

    @Override
    public View createTabContent(String tag) {
        // Tab content is an empty view: day content lives in the ViewPager, and the tabs serve
        // only as a weekday picker.
        return new View(mContext);
    }

    @Override
    public void onTabChanged(String tag) {
        // Derives a new date from the stored date and the clicked weekday tag and stores it; the
        // pager is not moved here.
        UserInfoManager.setDate(DateTools.getNewDate(UserInfoManager.getDate(), tag));
    }

    private void setTab(String date) {
        int i = DateTools.getDayIndex(date);
        // The listener is detached around setCurrentTab so a programmatic tab change does not call
        // onTabChanged and write the date back again.
        mTabs.setOnTabChangedListener(null);
        mTabs.setCurrentTab(i);
        mTabs.setOnTabChangedListener(this);

    }

    /**
     * Day pager with 4000 pages and no stored items; every page fragment is built from its offset
     * to mCurrentPage.
     */
    public class AdapterDiaryPager extends FragmentStatePagerAdapter {

        private static final int DAYS_PAGE_COUNT = 4000;

        public AdapterDiaryPager(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int p) {
          /*
           * устанавливаем дату с учетом смещения на N страниц вперед (или
           * назад)
           */
            return FragmentDiaryDay.getInstance(getDateViewPager(p));
        }

        @Override
        public String getItemTag(int position) {
            // onPageSelected looks up the visible page fragment by this same "fragment" + position
            // tag.
            return ("fragment" + position);
        }

        @Override
        public int getCount() {
            return DAYS_PAGE_COUNT;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE for every item makes each notifyDataSetChanged discard and recreate
            // all pages, which is how date and child changes refresh them.
            return POSITION_NONE;
        }

    }

    private void sortDatesList(List<String> datesList) {
        // Sorts in calendar order by parsing dd.MM.yyyy, since plain string order would rank by
        // day of month first; a string that fails to parse is logged and compares as equal, so its
        // place in the list is unspecified.
        Collections.sort(datesList, (dateString0, dateString1) -> {
            // A new formatter per comparison means the comparator shares no mutable
            // SimpleDateFormat state.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
            try {
                Date date1 = dateFormat.parse(dateString0);
                Date date2 = dateFormat.parse(dateString1);
                return date1.getTime() < date2.getTime() ? -1 : (date1.getTime() == date2
                                                                        .getTime() ? 0 : 1);
            } catch (Exception e) {
                e.printStackTrace();
                Tools.logError(e);
                return 0;
            }
        });
    }

    /**
     * Calls one and two return false; the third resets the count to 0, clears threeDaysLoad and
     * returns true, after which callers skip this method because they test the flag first.
     */
    private boolean needToLoadDiaryDateForThreeDays() {
        handledDiaryDataRequestsCount++;

        if (handledDiaryDataRequestsCount == ACTIVE_PAGES_COUNT) {
            handledDiaryDataRequestsCount = 0;
            threeDaysLoad = false;
            return true;
        }

        return false;
    }

    /**
     * Delivers a fresh cached day synchronously through the callback and returns true; a missing
     * or old entry returns false and leaves the callback uncalled.
     */
    private boolean loadCachedDiary(int idChild, String date, DiaryDayDataCallback callback) {
        CacheObject cacheObject = DataManager.getInstance().getResultDiary(idChild, date);
        if (cacheObject != null && !cacheObject.isOld()) {
            callback.onDataLoaded((ResultDiary) cacheObject.getObject());
            return true;
        }
        return false;
    }

    /**
     * One diary request for the inclusive range from the first to the last date of its sorted
     * list, so dates between queued ones are fetched too, but only queued dates get callbacks and
     * cache entries.
     */
    private class AsyncGetDiary extends AsyncRequest {
        private final int pupilId;
        private final List<String> datesList;

        public AsyncGetDiary(int idChild, List<String> datesList) {
            super(getActivity());
            this.pupilId = idChild;
            this.datesList = datesList;
        }

        @Override
        protected Result doInBackground(Void... params) {
            // An empty list yields a null result, which onPostExecute treats like a failed
            // request.
            if (datesList == null || datesList.isEmpty()) {
                return null;
            }

            // requestDiaryDays sorts datesList first, so index 0 is the earliest date and the last
            // index the latest.
            request = new RequestDiary(pupilId, datesList.get(0), datesList.get(datesList.size() - 1));
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);

            // If the fragment has lost its view or host, no callback runs; only this task's queue
            // entries are dropped.
            if (getView() == null || getContext() == null || getActivity() == null) {
                cleanCallbacks();
                return;
            }

            if (result != null) {
                ResultDiary resultDiary = (ResultDiary) result;

                // An empty answer is delivered as null to every waiting callback, including any
                // queued after this task started, yet cleanup removes only this task's dates.
                if (resultDiary.getDays() == null || resultDiary.getDays().isEmpty()) {
                    for (String dateKey : diaryCallbacks.keySet()) {
                        DiaryDayDataCallback dayCallback = diaryCallbacks.get(dateKey);
                        if (dayCallback != null) {
                            dayCallback.onDataLoaded(null);
                        }
                    }

                    cleanCallbacks();
                    return;
                }

                // Each returned day is wrapped in its own single-day ResultDiary and cached under
                // its date, matching the per-date keys loadCachedDiary reads. Queued dates missing
                // from the answer get no callback but are still removed by cleanCallbacks.
                for (Day day : resultDiary.getDays()) {
                    String day_date = day.getDate();
                    for (String dateKey : diaryCallbacks.keySet()) {
                        if (dateKey.equals(day_date)) {
                            ResultDiary dayResultDiary = new ResultDiary();
                            ArrayList<Day> dayList = new ArrayList<>();
                            dayList.add(day);
                            dayResultDiary.setDays(dayList);
                            DataManager.getInstance().addResultDiary(dayResultDiary, pupilId, day_date);

                            DiaryDayDataCallback dayCallback = diaryCallbacks.get(dateKey);
                            if (dayCallback != null) {
                                dayCallback.onDataLoaded(dayResultDiary);
                            }
                        }
                    }
                }
            } else {
                // A null result, from an error or an empty date list, sends null to every waiting
                // callback.
                for (String dateKey : diaryCallbacks.keySet()) {
                    DiaryDayDataCallback dayCallback = diaryCallbacks.get(dateKey);
                    if (dayCallback != null) {
                        dayCallback.onDataLoaded(null);
                    }
                }
            }

            cleanCallbacks();
        }

        /**
         * Removes only entries for this task's own dates, so dates queued after the task started
         * keep waiting for the next request.
         */
        private void cleanCallbacks() {
            //clean callback and processed dates
            Iterator<String> iteratorCallbacks = diaryCallbacks.keySet().iterator();
            while (iteratorCallbacks.hasNext()) {
                String cbDate = iteratorCallbacks.next();
                if (datesList.contains(cbDate)) {
                    iteratorCallbacks.remove();
                }
            }

            Iterator<String> iteratorProcessing = processingDiaryDates.iterator();
            while (iteratorProcessing.hasNext()) {
                String date = iteratorProcessing.next();
                if (datesList.contains(date)) {
                    iteratorProcessing.remove();
                }
            }
        }
    }

    /**
     * Builds one sorted list from every waiting date and replaces any running diary task; the new
     * range also covers dates queued for the cancelled task, since their callbacks are still in
     * the map.
     */
    private void requestDiaryDays(int idChild) {
        if (diaryCallbacks.isEmpty()) return;

        List<String> datesList = new ArrayList<>(diaryCallbacks.keySet());
        sortDatesList(datesList);

        Tools.cancelRequest(asyncGetDiary);

        asyncGetDiary = new AsyncGetDiary(idChild, datesList);
        asyncGetDiary.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reports a remark as seen; on success it records the id and stamps the same time into the
     * cached lesson.
     */
    private class AsyncMarkRemarkSeen extends AsyncRequest {

        private final Lesson lesson;
        /**
         * Generated once at construction, so the value sent to the server and the one written to
         * the cache are identical.
         */
        private final String seenTimestamp = DateTools.generateRemarkSeenTime();

        public AsyncMarkRemarkSeen(Lesson remark) {
            super(getActivity());
            this.lesson = remark;
        }

        @Override
        protected Result doInBackground(Void... params) {
            try {
                // Request creation is guarded; a failure is logged and the task ends with a null
                // result, which onPostExecute ignores.
                request = new RequestMarkRemarkSeen(lesson.getRemarkId(), seenTimestamp);
            } catch (Exception e) {
                Tools.logError(new RuntimeException(e));
                return null;
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);

            if (result == null) {
                return;
            }

            // A server error is only logged and the id is not recorded, so a later
            // handleRemarkSeen call can send the request again.
            if (result.getError() != null) {
                Tools.logError(new RuntimeException(result.getError().toString()));
                return;
            }

            seenRemarkIds.add(lesson.getRemarkId());

            int pupilId;

            // Any failure reading the current child ends the task after the id is recorded,
            // leaving the cache unchanged.
            try {
                Child child = UserInfoManager.getCurrentChild();
                pupilId = child.getId();
            } catch (Exception e) {
                return;
            }

            // The cache is patched only if that date's diary was cached before; its age is not
            // checked.
            CacheObject cacheObject =
                    DataManager.getInstance().getResultDiary(pupilId, lesson.getDate());
            if (cacheObject == null) {
                return;
            }

            ResultDiary diary = (ResultDiary) cacheObject.getObject();
            ArrayList<Day> days = diary.getDays();
            if (days == null) {
                return;
            }

            for (Day day : days) {
                if (day.getLessons() == null) {
                    continue;
                }


                for (Lesson les : day.getLessons()) {
                    if (lesson.getRemarkId() != les.getRemarkId()) {
                        continue;
                    }

                    // The lesson inside the cached diary is changed in place and the whole diary
                    // is stored again under the same date; only the first matching lesson is
                    // stamped.
                    les.setRemarkSeenTime(seenTimestamp);

                    DataManager.getInstance().addResultDiary(diary, pupilId, lesson.getDate());
                    return;
                }
            }
        }
    }

    public static interface DiaryDayDataCallback {
        void onDataLoaded(ResultDiary resultDiary);
    }

    /**
     * A fresh cache hit answers at once; otherwise the callback is queued by date and fetched in a
     * batch. A call for a date already queued returns without storing its callback, so that
     * callback is never called.
     */
    public void getDiaryDayData(String date, boolean force, DiaryDayDataCallback callback) {
        Child child = UserInfoManager.getCurrentChild();
        // Without a current child nothing is queued and the callback is not called.
        if (child == null) return;

        if (processingDiaryDates.contains(date)) return; // этот день уже добавлен в очередь загрузки

        int pupilId = child.getId();

        // force skips the cache read, but the day still goes through the queue and the batching
        // below.
        if (force || !loadCachedDiary(pupilId, date, callback)) // если дневник не загружен из кеша
        {
            // то добавляем этот день в очередь на загрузку
            diaryCallbacks.put(date, callback);
            processingDiaryDates.add(date);

            // и проверяем, нужно ли грузить три дня, а не один
            if (!threeDaysLoad || needToLoadDiaryDateForThreeDays()) {
                // если не нужно грузить три дня или нужно, но три дня сделали, то грузим текущий день
                requestDiaryDays(pupilId);
            }
        } else {
            // Cache hits still count toward the batch: if pages A and B are cached and C is not, A
            // and B raise the count to 2 here, and C queues itself and its third count sends the
            // request.
            if (threeDaysLoad) {
                // если нужно грузить три дня...
                if (needToLoadDiaryDateForThreeDays()) {
                    // ...и и три дня сделали, то загрузим следущий
                    requestDiaryDays(pupilId);
                }
            }
        }
    }

    /**
     * From the cache, a null value in the map marks a lesson known to have no materials; from the
     * network, the callback gets the whole response map.
     */
    public static interface AdditionalMaterialsDataCallback {
        void onDataLoaded(Map<Integer, List<AdditionalMaterial>> materialsMap);
    }

    /**
     * One materials request for the merged lesson ids of all waiting callbacks.
     */
    private class AsyncAdditionalMaterials extends AsyncRequest {
        private final int mPupilId;
        private final List<Integer> mLessonIds;

        public AsyncAdditionalMaterials(int pupilId, List<Integer> lessonIds) {
            super(getActivity());
            this.mPupilId = pupilId;
            this.mLessonIds = lessonIds;
        }

        @Override
        protected Result doInBackground(Void... params) {
            request = new RequestAdditionalMaterials(mPupilId, mLessonIds);
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            // Without a context nothing is cached and no callback runs; the ids are only released.
            if (getContext() == null) {
                Logger.e(TAG, "context is null!");
                cleanCallbacks();
                return;
            }
            // On failure the ids are released without calling any callback, so callers must ask
            // again to get data.
            if (result == null || result.getError() != null) {
                //on error
                cleanCallbacks();
                return;
            }

            final ResultAdditionalMaterials resMaterials = (ResultAdditionalMaterials) result;
            // A response without materials caches, for each requested lesson, a list holding one
            // placeholder instance, which getCachedMaterials later maps to null instead of
            // fetching again; no callback is called on this path.
            if (resMaterials.getMaterials() == null) {
                //no additional materials
                //cache empty material list:
                for (Integer lessonId : mLessonIds) {
                    List<AdditionalMaterial> materialListEmpty = Arrays.asList(
                            AdditionalMaterial.getEmptyInstanceForDb());
                    DataManager.getInstance().addResultAdditionalMaterials(materialListEmpty,
                            mPupilId, lessonId);
                }
                cleanCallbacks();
                return;
            }

            // Every returned lesson list is cached, and each callback whose id list holds that
            // lesson gets the full response map once per matching lesson: a callback keyed [5, 7]
            // is called twice when both ids come back.
            for (Integer lessonId : resMaterials.getMaterials().keySet()) {
                List<AdditionalMaterial> materialList = resMaterials.getMaterials().get(lessonId);
                DataManager.getInstance().addResultAdditionalMaterials(materialList, mPupilId,
                        lessonId);

                for (List<Integer> cbLessonIds : additionalMaterialsCallbacks.keySet()) {
                    if (cbLessonIds.contains(lessonId)) {
                        AdditionalMaterialsDataCallback dataCallback = additionalMaterialsCallbacks
                                .get(cbLessonIds);
                        if (dataCallback != null) {
                            dataCallback.onDataLoaded(resMaterials.getMaterials());
                        }
                    }
                }
            }

            cleanCallbacks();
        }

        /**
         * Drops every callback whose id list shares at least one id with this task's ids, then
         * frees those ids for new requests.
         */
        private void cleanCallbacks() {
            //clean callbacks and processed lesson ids
            Iterator<List<Integer>> iteratorCallbacks =
                    additionalMaterialsCallbacks.keySet().iterator();
            while (iteratorCallbacks.hasNext()) {
                List<Integer> cbLessonIds = iteratorCallbacks.next();
                for (Integer lessonId : mLessonIds) {
                    if (cbLessonIds.contains(lessonId)) {
                        iteratorCallbacks.remove();
                        break;
                    }
                }
            }

            Iterator<Integer> iteratorProcessing = processingAdditionalMaterialsIds.iterator();
            while (iteratorProcessing.hasNext()) {
                Integer addMatLessonId = iteratorProcessing.next();
                for (Integer lessonId : mLessonIds) {
                    if (lessonId.equals(addMatLessonId)) {
                        iteratorProcessing.remove();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Merges the id lists of all waiting callbacks into one request; unlike diary requests, an
     * earlier materials task is not cancelled, so several can run at once.
     */
    private void requestAdditionalMaterials(int idChild) {
        if (additionalMaterialsCallbacks.isEmpty()) return;

        List<Integer> lessonIds = new ArrayList<>();
        for (List<Integer> ids : additionalMaterialsCallbacks.keySet()) {
            lessonIds.addAll(ids);
        }

        AsyncAdditionalMaterials aTaskAdditionalMaterials =
                new AsyncAdditionalMaterials(idChild, lessonIds);
        aTaskAdditionalMaterials.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns true when at least one requested id has a fresh cache entry, even if others have
     * none: with ids [5, 7] and only 5 cached, the callback gets a map holding just 5, and 7 is
     * not requested.
     */
    private boolean loadCachedMaterials(
            int pupilId,
            List<Integer> lessonIds,
            AdditionalMaterialsDataCallback callback
    ) {
        Map<Integer, List<AdditionalMaterial>> materialsMap = getCachedMaterials(pupilId, lessonIds);
        if (!materialsMap.isEmpty()) {
            callback.onDataLoaded(materialsMap);
            return true;
        }

        return false;
    }

    /**
     * Takes only fresh List entries; a list with no real material, such as the placeholder written
     * for an empty response, is stored as a null value so the id still counts as cached.
     */
    private Map<Integer, List<AdditionalMaterial>> getCachedMaterials(int pupilId, List<Integer> lessonIds) {
        Map<Integer, List<AdditionalMaterial>> materialsMap = new HashMap<>();
        for (Integer lessonId : lessonIds) {
            CacheObject cacheObject = DataManager.getInstance().getResultAdditionalMaterials(
                    pupilId, lessonId);
            if (cacheObject != null && !cacheObject.isOld() && (cacheObject.getObject()
                    instanceof List)) {
                List<AdditionalMaterial> list = (List<AdditionalMaterial>) cacheObject.getObject();
                //check list on empty instance
                boolean hasNotEmpty = false;
                for (AdditionalMaterial material : list) {
                    if (material.isReal()) {
                        hasNotEmpty = true;
                        break;
                    }
                }
                materialsMap.put(lessonId, hasNotEmpty ? list : null);
            }
        }
        return materialsMap;
    }

    /**
     * Same three-call counter as the diary one: calls one and two return false, and the third
     * clears the flag, zeroes the count and returns true.
     */
    private boolean needToLoadAdditionalMaterialsForThreeDays() {
        handledAdditionalMaterialRequestsCount++;

        if (handledAdditionalMaterialRequestsCount == ACTIVE_PAGES_COUNT) {
            threeDaysLoadAdditionalMaterials = false;
            handledAdditionalMaterialRequestsCount = 0;
            return true;
        }

        return false;
    }

    /**
     * Same cache-or-queue flow as getDiaryDayData, but over a list of lesson ids filtered in
     * place. The list must allow removal, and it then becomes the callback's HashMap key, so
     * changing it while the request is pending breaks that lookup.
     */
    public void getAdditionalMaterialsData(List<Integer> lessonIds, boolean force, AdditionalMaterialsDataCallback callback) {
        Child child = UserInfoManager.getCurrentChild();
        if (child == null) return;

        int pupilId = child.getId();

        if (force || !loadCachedMaterials(pupilId, lessonIds, callback))
        {
            // если доп. мат. не загружены из кеша

            //remove lesson ids that are processing now
            Iterator<Integer> iterator = lessonIds.iterator();
            while (iterator.hasNext()) {
                Integer lessonId = iterator.next();
                if (processingAdditionalMaterialsIds.contains(lessonId)) {
                    iterator.remove(); // этот lesson id уже добавлен в очередь загрузки
                }
            }
            // When every id is already in flight, the call still counts toward the batch and may
            // release the request, but its callback is not stored and will not be called.
            if (lessonIds.isEmpty()) {
                //if all additional materials are processing now
                if (threeDaysLoadAdditionalMaterials) {
                    // если нужно грузить три дня...
                    if (needToLoadAdditionalMaterialsForThreeDays()) {
                        // ...и три дня сделали, то загрузим следущий
                        requestAdditionalMaterials(pupilId);
                    }
                }
                return;
            }

            // то добавляем эти ids в очередь на загрузку
            additionalMaterialsCallbacks.put(lessonIds, callback);
            // Marks these ids in flight so overlapping calls skip them until a task's cleanup
            // frees them.
            processingAdditionalMaterialsIds.addAll(lessonIds);

            // и проверяем, нужно ли грузить три дня, а не один
            if (!threeDaysLoadAdditionalMaterials || needToLoadAdditionalMaterialsForThreeDays()) {
                // если не нужно грузить три дня или нужно, но три дня сделали, то грузим текущий день
                requestAdditionalMaterials(pupilId);
            }
        } else {
            // Cache hits count toward the batch here too, as in getDiaryDayData.
            if (threeDaysLoadAdditionalMaterials) {
                // если нужно грузить три дня...
                if (needToLoadAdditionalMaterialsForThreeDays()) {
                    // ...и три дня сделали, то загрузим следущий
                    requestAdditionalMaterials(pupilId);
                }
            }
        }
    }

    /**
     * Sends the seen mark for parent users only and skips ids already confirmed; a second call
     * before the first request finishes still sends another request.
     */
    public void handleRemarkSeen(Lesson remark) {
        UserInfo userInfo = UserInfoManager.getUserInfo();
        if (userInfo == null) {
            return;
        }

        if (!userInfo.isParent()) {
            Logger.w(TAG, "User is not parent");
            return;
        }

        if (seenRemarkIds.contains(remark.getRemarkId())) {
            // это замечание уже отмечено как просмотренное, не нужно отправлять повторный запрос
            Logger.w(TAG, "Already seen remark: " + remark.getRemarkId());
            return;
        }

        AsyncMarkRemarkSeen asyncMarkRemarkSeen = new AsyncMarkRemarkSeen(remark);
        asyncMarkRemarkSeen.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
