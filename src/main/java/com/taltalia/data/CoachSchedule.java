package com.taltalia.data;

import java.util.ArrayList;

/**
 * Holds the lists it is given without copying them. The getters return those same lists, so
 * changes by any holder are seen by all.
 */
public class CoachSchedule {
    private int gymId;
    private int count;
    private Long timestamp;
    private ArrayList<ItemQuantity> items;
    private ArrayList<ImageItem> records;

    public CoachSchedule(int gymId, int count, Long timestamp,
                 ArrayList<ItemQuantity> items, ArrayList<ImageItem> records) {
        this.gymId = gymId;
        this.count = count;
        this.timestamp = timestamp;
        this.items = items;
        this.records = records;
    }

    public int getGymId() {
        return gymId;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public ArrayList<ItemQuantity> getItems() {
        return items;
    }

    public ArrayList<ImageItem> getRecords() {
        return records;
    }

    public int getCount() {
        return count;
    }
}
