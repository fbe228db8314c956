/*
 * Holds one meal record for a user: its meal type, a timestamp, the food items with quantities and
 * the photos. The constructor stores the given values, the getters only read them, and the list
 * getters return the stored lists themselves.
 */
package com.taltalia.data;

import java.util.ArrayList;

public class CoachSchedule {
    private int userId;
    private int mealType;
    private Long timestamp;
    private ArrayList<ItemQuantity> items;
    private ArrayList<ImageItem> photos;

    public CoachSchedule(int userId, int mealType, Long timestamp,
                 ArrayList<ItemQuantity> items, ArrayList<ImageItem> photos) {
        this.userId = userId;
        this.mealType = mealType;
        this.timestamp = timestamp;
        this.items = items;
        this.photos = photos;
    }

    public int getUserId() {
        return userId;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public ArrayList<ItemQuantity> getItems() {
        return items;
    }

    public ArrayList<ImageItem> getPhotos() {
        return photos;
    }

    public int getMealType() {
        return mealType;
    }
}
