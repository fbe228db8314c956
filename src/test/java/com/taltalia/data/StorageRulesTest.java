package com.taltalia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.taltalia.JobTestSupport;
import com.taltalia.data2.DatabaseHelper;
import com.taltalia.data2.DietRepository;
import com.taltalia.data2.FoodItem;

import java.util.ArrayList;

import org.junit.Test;

public class StorageRulesTest extends JobTestSupport {
    private void login() throws Exception {
        assertTrue(login(PASSWORD) instanceof CoachInfo);
    }

    @Test
    public void loginKeepsTheCoachsGymsAndTheSelectedOne() throws Exception {
        login();
        login();
        CoachManager manager = CoachManager.getInstance();
        assertEquals(2, manager.getGyms(context).size());
        assertEquals("泰塔健身中心店", manager.getSelectedGym(context).getDisplayName());

        manager.selectGym(2, context);
        assertEquals(2, manager.getSelectedGymId(context));
        assertEquals(2, manager.getSelectedGym(context).getGymId());
        manager.selectGym(9, context);
        assertNull(manager.getSelectedGym(context));
    }

    @Test
    public void foodIsFoundInFoodElseOtherFood() throws Exception {
        DatabaseHelper.copyDatabase(context);
        FoodItem rice = DietRepository.getInstance().loadFood(1, context);
        assertEquals("米饭", rice.getName());
        assertEquals(174, rice.caloriesFor(150));
        FoodItem egg = DietRepository.getInstance().loadFood(101, context);
        assertEquals("个", egg.getServing());
        assertEquals(140, egg.caloriesFor(2));
        assertNull(DietRepository.getInstance().loadFood(999, context));
    }

    private String ids(String table) {
        SQLiteDatabase db = com.taltalia.data.DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id FROM " + table + " ORDER BY id;", null);
        String ids = "";
        while (cursor.moveToNext()) {
            ids += cursor.getInt(0) + " ";
        }
        cursor.close();
        db.close();
        return ids.trim();
    }

    @Test
    public void confirmedLessonsOlderThanSixtyDaysAreFrozenAndTheRestRefetched() throws Exception {
        login();
        for (int round = 0; round < 2; round++) {
            final Object[] result = new Object[1];
            LessonManager.getInstance().refreshLessons(1, 101, context, new LessonListCallback2() {
                @Override
                public void onLessonsLoaded(ArrayList<Lesson> lessons) {
                    result[0] = lessons;
                }

                @Override
                public void onError(ApiResult error) {
                    result[0] = error;
                }
            });
            waitFor(() -> result[0] != null);
            assertEquals(3, ((ArrayList<?>) result[0]).size());
            assertEquals("1", ids("frozen_lessons"));
            assertEquals("2 3", ids("temp_lessons"));
        }
        assertEquals(20, LessonManager.getInstance().getLessonSummary(101, 1, context).getTotal());
    }
}
