package com.taltalia.coach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.taltalia.JobTestSupport;
import com.taltalia.coach.loader.DataLoader;
import com.taltalia.data.ApiResult;
import com.taltalia.data.CoachInfo;
import com.taltalia.data.CoachManager;
import com.taltalia.data.LoginCallback;
import com.taltalia.everyday.coach.jiaheng.R;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RecordsJobsTest extends JobTestSupport {

    /** Logs in, loads the students as MainActivity does, and opens student 101's pages. */
    private StudentsActivity openStudent() throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        CoachManager.getInstance().loginByPassword(PHONE, PASSWORD, context, new LoginCallback() {
            @Override
            public void onSuccess(CoachInfo coach) {
                DataLoader.getInstance(context, null).loadAll(context, new Runnable() {
                    @Override
                    public void run() {
                        done.set(true);
                    }
                });
            }

            @Override
            public void onError(ApiResult error) {
            }
        });
        waitFor(done::get);
        com.taltalia.data2.DatabaseHelper.copyDatabase(context);
        StudentsActivity activity = Robolectric.buildActivity(StudentsActivity.class,
                new Intent(context, StudentsActivity.class).putExtra("student_uid", 101)).setup().get();
        return activity;
    }

    private static <T extends Fragment> View page(StudentsActivity activity, int index, Class<T> type) throws Exception {
        activity.selectPage(index);
        waitFor(() -> true);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void healthShowsLatestRecordRows() throws Exception {
        StudentsActivity activity = openStudent();
        final View health = page(activity, 1, StudentHealthFragment.class);
        final TableLayout table = (TableLayout) health.findViewById(R.id.body_detail_table);
        waitFor(() -> table.getChildCount() > 0);
        assertEquals(9, table.getChildCount());
        View weight = table.getChildAt(0);
        assertEquals("体重", text(weight, R.id.body_detail_item_title));
        assertEquals("149.2斤", text(weight, R.id.body_detail_item_value));
    }
}
