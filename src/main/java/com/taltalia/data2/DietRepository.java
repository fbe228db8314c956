/*
 * Reads sport and food entries by id from the SQLite database opened through DatabaseHelper, using
 * a lazily created singleton. Each call opens a readable database, runs parameterised queries and
 * maps columns by position into a SportItem or FoodItem. It closes the cursor and the database
 * before returning, and gives null when no row matches.
 */
package com.taltalia.data2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DietRepository {
    private static DietRepository ourInstance;

    private DietRepository() {
    }

    public static DietRepository getInstance(){
        if (ourInstance == null) {
            ourInstance = new DietRepository();
        }
        return ourInstance;
    }

    public SportItem loadSport(int id, Context context){
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        String query = "SELECT * FROM sports WHERE id=?;";
        String queryId = Integer.toString(id);
        Cursor cursor = db.rawQuery(query, new String[]{queryId});
        SportItem item = null;
        // Columns are read by index, so the column order of the sports table matters; if several
        // rows share the id, the last one wins.
        while (cursor.moveToNext()){
            String name = cursor.getString(1);
            int duration = cursor.getInt(2);
            String detail = cursor.getString(3);
            int calories = cursor.getInt(4);
            item = new SportItem(id, name, duration, detail, calories);
        }
        cursor.close();
        db.close();
        return item;
    }

    public FoodItem loadFood(int id, Context context){
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        String query = "SELECT * FROM food WHERE id=?;";
        String queryId = Integer.toString(id);
        Cursor cursor = db.rawQuery(query, new String[]{queryId});
        FoodItem item = null;
        if (cursor.moveToNext()){
            String name = cursor.getString(1);
            int unitValue = cursor.getInt(2);
            int calories = cursor.getInt(3);
            // Rows from food carry no serving name, so FoodItem.caloriesFor treats their calories
            // as per 100 units.
            item = new FoodItem(id, name, unitValue, null, calories);
        }
        cursor.close();
        // Ids missing from food are looked up in other_food, whose rows carry a serving name and
        // get a fixed unitValue of 99.
        if (item == null){
            query = "SELECT * FROM other_food WHERE id=?;";
            cursor = db.rawQuery(query, new String[]{queryId});
            if (cursor.moveToNext()){
                String name = cursor.getString(1);
                String servingName = cursor.getString(2);
                int calories = cursor.getInt(3);
                item = new FoodItem(id, name, 99, servingName, calories);
            }
            cursor.close();
        }

        db.close();
        return item;
    }
}
