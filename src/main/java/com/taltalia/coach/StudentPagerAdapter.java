/*
 * Supplies six student pages to a ViewPager. Each page is built on first request through
 * BaseFragment.createFragment and kept in a six-slot array, so later requests for that position
 * return the same instance.
 */
package com.taltalia.coach;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class StudentPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
    private Context context;
    private BaseFragment[] fragments =
            new BaseFragment[6];

    public StudentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        if (fragments[position] == null) {
            fragments[position] = BaseFragment.createFragment(position);
        }
        return fragments[position];
    }

    @Override
    public int getCount() {
        // Must equal the fragments array length, since getItem indexes that array by position.
        return 6;
    }
}
