/*
 * Base fragment for the three coach pages. createPage picks the subclass for an index and records
 * the index both in the field and in the "ARG_PAGE" argument. onCreate reads it back from the
 * arguments, so the index survives when the framework recreates the fragment. Other code toggles
 * the active flag through activate and deactivate.
 */
package com.taltalia.coach;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CoachPageFragment extends Fragment {
    protected int pageIndex;
    protected ViewGroup rootView;
    protected boolean active = false;

    /**
     * pageIndex must be 1, 2 or 3. Any other value leaves page null, and the assignment below
     * throws. Only page 1 starts active.
     */
    public static CoachPageFragment createPage(int pageIndex) {
        CoachPageFragment page = null;
        Bundle bundle = new Bundle();
        bundle.putInt("ARG_PAGE", pageIndex);
        if (pageIndex == 1) {
            page = new CoachScheduleFragment();
            page.active = true;
        } else if (pageIndex == 2) {
            page = new StudentsFragment();
        } else if (pageIndex == 3) {
            page = new MyFragment();
        }
        page.pageIndex = pageIndex;
        page.setArguments(bundle);
        return page;
    }

    public void activate() {
        this.active = true;
    }

    public void deactivate() {
        this.active = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The arguments bundle exists only when the fragment was built through createPage;
        // otherwise getArguments returns null and this line throws.
        this.pageIndex = bundle.getInt("ARG_PAGE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
