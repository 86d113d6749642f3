/*
 * Supplies a pager's pages as fragments. instantiateItem and destroyItem only queue adds and
 * removes on one shared transaction, and finishUpdate commits it, so each batch of pager calls
 * must end with finishUpdate. mFragments maps positions to live page fragments, and mSavedState
 * keeps the state of pages swiped away so they can come back as they were. setPrimaryItem shows
 * the menu of the current page only. saveState and restoreState carry both maps through a Bundle
 * when the host is recreated.
 */
package ru.obvevex.mydiary.adapter;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

/**
 * Pager adapter that keeps only the shown pages as fragments, each added under getItemTag, and
 * keeps the saved state of pages swiped away. A page dropped through POSITION_NONE keeps no state,
 * so its replacement starts fresh.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    /**
     * Pending transaction shared by instantiateItem and destroyItem. It is null between batches,
     * opened by whichever of them runs first, and committed and cleared by finishUpdate.
     */
    private FragmentTransaction mCurTransaction;
    /**
     * Page states kept by position when a page is removed but still valid; instantiateItem reads
     * them back for the fragment that next fills that position.
     */
    private final SparseArray<Fragment.SavedState> mSavedState = new SparseArray<>();
    private final SparseArray<Fragment> mFragments = new SparseArray<>();
    /**
     * Page whose menu is visible. destroyItem clears it when that fragment goes, so no removed
     * fragment is kept here.
     */
    private Fragment mCurrentPrimaryItem;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    /**
     * Tag under which the page fragment is added; null adds it without a tag.
     */
    public String getItemTag(int position) {
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A page already live at this position is returned as it is, with no new transaction.
        Fragment fragment = mFragments.get(position);
        if (fragment != null) {
            return fragment;
        }
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        fragment = getItem(position);
        // A state saved by an earlier destroyItem at this position is given to the new fragment;
        // it has to be set before the fragment is added.
        Fragment.SavedState state = mSavedState.get(position);
        if (state != null) {
            fragment.setInitialSavedState(state);
        }
        // The menu stays hidden until setPrimaryItem picks this page.
        fragment.setMenuVisibility(false);
        mFragments.put(position, fragment);
        // The add is only queued here; it takes effect when finishUpdate commits the transaction.
        mCurTransaction.add(container.getId(), fragment, getItemTag(position));
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // State is kept only for an added fragment whose page keeps its place. If getItemPosition
        // returns POSITION_NONE, any earlier state for that position is dropped, so the next page
        // there starts fresh.
        if (fragment.isAdded() && getItemPosition(object) != POSITION_NONE) {
            mSavedState.put(position, mFragmentManager.saveFragmentInstanceState(fragment));
        } else {
            mSavedState.remove(position);
        }
        mFragments.remove(position);
        mCurTransaction.remove(fragment);
        if (fragment == mCurrentPrimaryItem) {
            mCurrentPrimaryItem = null;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Switching pages hides the old page's menu and shows the new one; a repeated call with
        // the same fragment changes nothing.
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
            }
            fragment.setMenuVisibility(true);
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // Runs the queued adds and removes at once, without throwing if the host's state has
            // already been saved, and then clears the transaction for the next batch.
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A view belongs to a page only if it is that fragment's root view.
        return ((Fragment) object).getView() == view;
    }

    /**
     * Saved states under "s" + position and live pages under "f" + position.
     */
    @Override
    public Parcelable saveState() {
        // A saved state at position 2 goes under "s2" and a live page at position 0 under "f0";
        // restoreState tells them apart by the first letter.
        Bundle state = new Bundle();
        for (int i = 0; i < mSavedState.size(); i++) {
            state.putParcelable("s" + mSavedState.keyAt(i), mSavedState.valueAt(i));
        }
        for (int i = 0; i < mFragments.size(); i++) {
            Fragment fragment = mFragments.valueAt(i);
            // Fragments that are not added are not written, so they are not restored.
            if (fragment.isAdded()) {
                mFragmentManager.putFragment(state, "f" + mFragments.keyAt(i), fragment);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state == null) {
            return;
        }
        Bundle bundle = (Bundle) state;
        // The loader must be set so the saved fragment states can be read back from the bundle.
        bundle.setClassLoader(loader);
        mSavedState.clear();
        mFragments.clear();
        for (String key : bundle.keySet()) {
            // The first letter picks the map and the rest is the position: "f3" gives a live page
            // at 3, and "s1" gives a saved state at 1.
            int position = Integer.parseInt(key.substring(1));
            if (key.startsWith("s")) {
                mSavedState.put(position, bundle.getParcelable(key));
            } else {
                // Only fragments the manager can still find are restored, with their menus hidden
                // until setPrimaryItem runs.
                Fragment fragment = mFragmentManager.getFragment(bundle, key);
                if (fragment != null) {
                    fragment.setMenuVisibility(false);
                    mFragments.put(position, fragment);
                }
            }
        }
    }
}
