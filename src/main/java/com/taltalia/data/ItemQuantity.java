package com.taltalia.data;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.taltalia.data2.DietRepository;
import com.taltalia.data2.FoodItem;

public class ItemQuantity {
    int itemId;
    int quantity;
    private FoodItem item;

    public ItemQuantity(int itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }

    /**
     * A null or empty array yields an empty list. Entries missing "fid" or "count", or that are
     * not objects, are skipped while the rest are kept.
     */
    public static ArrayList<ItemQuantity> parseList(JSONArray jsonArray) {
        ArrayList<ItemQuantity> res = new ArrayList<>();
        if (jsonArray == null || jsonArray.length() == 0) {
            return res;
        }
        for (int i=0; i<jsonArray.length(); i++) {
            try {
                JSONObject itemQuantityJson = jsonArray.getJSONObject(i);
                int fid = itemQuantityJson.getInt("fid");
                int quantity = itemQuantityJson.getInt("count");
                res.add(new ItemQuantity(fid, quantity));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Loads the food on first use and reuses it afterwards. A null result is not cached, so the
     * lookup repeats on the next call. A food missing from the local database has no name or
     * unit and counts 0 calories.
     */
    private FoodItem resolveItem(Context context) {
        if (item == null) {
            item = DietRepository.getInstance().loadFood(itemId, context);
        }
        return item;
    }

    public int getItemId() {
        return itemId;
    }

    public String getItemName(Context context) {
        return resolveItem(context) == null ? null : item.getName();
    }

    public int getQuantity() {
        return quantity;
    }

    public String getItemUnit(Context context) {
        return resolveItem(context) == null ? null : item.getServing();
    }

    /**
     * Returns the food's caloriesFor(quantity), with quantity as parsed from "count".
     */
    public int getItemCalories(Context context) {
        return resolveItem(context) == null ? 0 : item.caloriesFor(quantity);
    }
}
