package com.taltalia.coach;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.data.ApiResult;
import com.taltalia.data.CoachInfo;
import com.taltalia.data.CoachManager;
import com.taltalia.data.LoginCallback;
import com.taltalia.everyday.coach.jiaheng.R;
import com.taltalia.JobTestSupport;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StudentsJobsTest extends JobTestSupport {
    private MainActivity main;
    private ListView list;

    private void openStudents() throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        CoachManager.getInstance().loginByPassword(PHONE, PASSWORD, context, new LoginCallback() {
            @Override
            public void onSuccess(CoachInfo coach) {
                done.set(true);
            }

            @Override
            public void onError(ApiResult error) {
            }
        });
        waitFor(done::get);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        list = main.findViewById(R.id.lv_students_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
    }

    private View row(int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsStudents() throws Exception {
        openStudents();
        for (int i = 0; i < 4; i++) System.out.println(text(row(i), R.id.contact_catalog) + " " + text(row(i), R.id.contact_title) + " " + text(row(i), R.id.last_arrive_flag) + " " + text(row(i), R.id.remain_day_flag));
        System.out.println(((TextView) main.findViewById(R.id.tv_contact_sum)).getText());
    }
}
