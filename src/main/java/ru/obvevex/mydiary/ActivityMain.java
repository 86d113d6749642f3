/*
 * Hosts the diary's main screen: a header, a navigation bar, and one content fragment in
 * mainContainer chosen by an EFragments value. On first creation it rebuilds the DataManager
 * cache, selects today's date, and adds the header, navigation and diary fragments. After
 * recreation it only reads the current tab back from the saved bundle. Navigation clicks arrive
 * through onNavigationClick and reach showFragment, which clears the back stack for the top-level
 * tabs but pushes the scores screen onto it. onBackStackChanged keeps the navigation bar's
 * selected tab in step with what mainContainer shows.
 */
package ru.obvevex.mydiary;

import android.Manifest.permission;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ru.obvevex.mydiary.fragment.EFragments;
import ru.obvevex.mydiary.fragment.FragmentDiary;
import ru.obvevex.mydiary.fragment.FragmentFinal;
import ru.obvevex.mydiary.fragment.FragmentHeader;
import ru.obvevex.mydiary.fragment.FragmentMeeting;
import ru.obvevex.mydiary.fragment.FragmentNavigation;
import ru.obvevex.mydiary.fragment.FragmentOtto;
import ru.obvevex.mydiary.fragment.FragmentProgress;
import ru.obvevex.mydiary.fragment.FragmentScore;
import ru.obvevex.mydiary.manager.DataManager;
import ru.obvevex.mydiary.manager.UserInfoManager;
import ru.obvevex.mydiary.tools.DateTools;
import ru.obvevex.mydiary.tools.Logger;
import ru.obvevex.mydiary.tools.Tools;

public class ActivityMain extends BaseActivity implements FragmentNavigation.INavigation,
        FragmentManager.OnBackStackChangedListener {
    /**
     * Bundle key under which current survives recreation.
     */
    private final String BUNDLE_CURRENT = "current";
    /**
     * Last top-level tab shown; progress_scores is never stored here, so current still names the
     * tab the scores screen was opened from.
     */
    private EFragments current;
    /**
     * Registered as a field initializer because registerForActivityResult has to be called before
     * the activity starts. The grant result itself is ignored.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {

            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Only on a first creation; after recreation the fragment manager restores the fragments
        // itself, and adding them again would stack duplicates.
        if (savedInstanceState == null) {
            // перестраиваем кэш
            DataManager.getInstance().restructureCache();
            // устанавливаем на выбор сегодняшний день
            UserInfoManager.setDate(DateTools.getToday());

            // загружаем хедер и навигацию
            getSupportFragmentManager().beginTransaction().
                    replace(R.id.headerContainer, new FragmentHeader(), "FragmentHeader").commit();

            // The "FragmentNavigation" tag is how onBackStackChanged finds this fragment later.
            getSupportFragmentManager().beginTransaction().
                    replace(R.id.navigationContainer, new FragmentNavigation(), "FragmentNavigation").commit();

            // загружаем содержимое, здесь - дневник
            showFragment(new FragmentDiary(), EFragments.diary);
        } else {
            // Restored so that onBackStackChanged can still map the content to a tab after
            // rotation.
            current = (EFragments) savedInstanceState.getSerializable(BUNDLE_CURRENT);
        }

        // при повороте
        if(Tools.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        initPageStrip();

        // Moves the header down by the status bar height on API 19+.
        setTopPadding();

        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // для андроида тирамису и выше проверяем разрешение на показ нотификаций
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !UserInfoManager.neverAskNotificationPermission()) {
            // Skipped for good once the user has picked the never-ask button in
            // checkNotificationPermission.
            checkNotificationPermission();
        }
    }

    private void setTopPadding()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            findViewById(R.id.headerContainer).setPadding(0, Tools.getStatusBarHeight(), 0, 0);
    }

    @Override
    public void onBackStackChanged() {
        // Checks the fragment now in mainContainer. The scores screen selects the progress tab,
        // and any other fragment selects the tab stored in current.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainContainer);
        if (fragment != null) {
            String tag = fragment.getClass().getSimpleName();
            Logger.e("fragment=", tag);
            FragmentNavigation navigation = (FragmentNavigation) getSupportFragmentManager().findFragmentByTag("FragmentNavigation");
            // Matches on the simple class name, so it depends on FragmentScore keeping that name.
            if (tag.equalsIgnoreCase("FragmentScore")) {
                navigation.setSelectedTab(FragmentNavigation.TAB_NUM_PROGRESS);
            } else {
                switch (current) {
                case diary:
                    navigation.setSelectedTab(FragmentNavigation.TAB_NUM_DIARY);
                    break;
                case progress:
                    navigation.setSelectedTab(FragmentNavigation.TAB_NUM_PROGRESS);
                    break;
                case meeting:
                    navigation.setSelectedTab(FragmentNavigation.TAB_NUM_MEETING);
                    break;
                case tab_final:
                    navigation.setSelectedTab(FragmentNavigation.TAB_NUM_FINAL);
                    break;
                }
            }
        }
    }

    private void initPageStrip() {
        View pageStripCenter = findViewById(R.id.page_strip_center);
        View pageStripTop = findViewById(R.id.page_strip_top);
        View pageStripBottom = findViewById(R.id.page_strip_bottom);

        // Each drawable is cast to BitmapDrawable, so these resources must be bitmaps. All three
        // are clamped horizontally, and only the centre strip repeats vertically to fill its
        // height.
        BitmapDrawable centerBitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.background_page_strip_center);
        BitmapDrawable topBitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.background_page_strip_top);
        BitmapDrawable bottomBitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.background_page_strip_bottom);

        centerBitmapDrawable.setTileModeX(Shader.TileMode.CLAMP);
        topBitmapDrawable.setTileModeX(Shader.TileMode.CLAMP);
        bottomBitmapDrawable.setTileModeX(Shader.TileMode.CLAMP);
        centerBitmapDrawable.setTileModeY(Shader.TileMode.REPEAT);

        pageStripCenter.setBackground(centerBitmapDrawable);
        pageStripTop.setBackground(topBitmapDrawable);
        pageStripBottom.setBackground(bottomBitmapDrawable);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(BUNDLE_CURRENT, current);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onNavigationClick(EFragments type) {
        onFragmentChange(type);
    }

    /**
     * Builds a new fragment instance on every click, including a click on the tab already shown.
     */
    private void onFragmentChange(EFragments type) {
        FragmentOtto fragment;
        switch (type) {
        case diary:
            fragment = new FragmentDiary();
            break;
        case progress:
            fragment = new FragmentProgress();
            break;
        case meeting:
            fragment = new FragmentMeeting();
            break;
        case tab_final:
            fragment = new FragmentFinal();
            break;
        case progress_scores:
            fragment = new FragmentScore();
            break;
        default:
            fragment = null;
            break;
        }

        showFragment(fragment, type);
    }

    public void showFragment(Fragment fragment, EFragments type) {
        if(isFinishing()) return;

        // progress_scores is left out of current, so returning from scores still highlights the
        // tab that opened it.
        if (type != EFragments.progress_scores) {
            current = type;
        }
        try {
            FragmentManager manager = getSupportFragmentManager();

            // The scores screen is pushed onto the back stack, so Back returns to the previous
            // content.
            if (type == EFragments.progress_scores) {
                FragmentTransaction trans = manager.beginTransaction();
                trans.replace(R.id.mainContainer, fragment, type.toString());
                trans.addToBackStack(EFragments.progress_scores.toString());
                trans.commit();
                manager.executePendingTransactions();
            } else {
                manager.removeOnBackStackChangedListener(this);
                // For top-level tabs every back-stack entry is popped, so Back cannot lead back
                // into a scores screen.
                manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                manager.addOnBackStackChangedListener(this);

                FragmentTransaction trans = manager.beginTransaction();
                trans.replace(R.id.mainContainer, fragment, type.toString());
                trans.commit();
                // Runs the pending pop and replace right away, so mainContainer holds the new
                // fragment before this method returns.
                manager.executePendingTransactions();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks only while the permission is not granted. Positive launches the system request, neutral
     * just closes (so the dialog can come back on a later creation), and negative records that the
     * user never wants to be asked again.
     */
    private void checkNotificationPermission() {
        if (ContextCompat.checkSelfPermission(this, permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notifications_permission_title)
                    .setMessage(R.string.notifications_permission_text)
                    .setPositiveButton(R.string.notifications_permission_button_positive, (dialog, which) ->
                            requestPermissionLauncher.launch(permission.POST_NOTIFICATIONS))
                    .setNeutralButton(R.string.notifications_permission_button_neutral, (dialog, which) ->
                            dialog.dismiss())
                    .setNegativeButton(R.string.notifications_permission_button_negative, (dialog, which) -> {
                        UserInfoManager.setNeverAskNotificationPermission();
                        dialog.dismiss();
                    })
                    .show();
        }
    }

}
