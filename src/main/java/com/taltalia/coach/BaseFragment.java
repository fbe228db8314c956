package com.taltalia.coach;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base class of all kinds of fragments.
 * <p>
 * This class provides references for subclasses to use including rootView.
 */
public class BaseFragment extends Fragment {

    /**
     * Root view which can be used as container for dialogs, etc.
     */
    protected ViewGroup rootView;

    public BaseFragment() {
        super();
    }

    /**
     * Create a fragment corresponding to the given position.
     * @param pos position of the fragment
     * @return null if item does not have a corresponding fragment
     */
    public static BaseFragment createFragment(int pos) {
        // Positions 0 to 5 map to the student screens. Any other position returns null, so callers
        // must handle a missing fragment.
        BaseFragment fragment = null;
        switch(pos) {
            case 0:
                fragment = new StudentMainFragment();
                break;
            case 1:
                fragment = new StudentHealthFragment();
                break;
            case 2:
                fragment = new StudentLessonFragment();
                break;
            case 3:
                fragment = new StudentWorkoutRecordFragment();
                break;
            case 4:
                fragment = new StudentAchievementFragment();
                break;
            case 5:
                fragment = new DietRecordFragment();
                break;
        }

        return fragment;
    }

    /**
     * Adds nothing to Fragment. Subclasses inflate their own layout and assign rootView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
