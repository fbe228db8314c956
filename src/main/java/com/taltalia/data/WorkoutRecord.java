/*
 * Holds one workout item's id, sport id and amount; only the sport id and amount have getters.
 */
package com.taltalia.data;

/**
 * One item of a workout: the sport id (tid) and the amount as sent, e.g. "3*10".
 */
public class WorkoutRecord {
    private int id;
    private int sportId;
    /**
     * Kept as text because an amount like "3*10" is not one number.
     */
    private String count;

    public WorkoutRecord(int id, int sportId, String count) {
        this.id = id;
        this.sportId = sportId;
        this.count = count;
    }

    public int getSportId() {
        return sportId;
    }

    public String getCount() {
        return count;
    }
}
