/*
 * Read-only holder for the six counters of one student's lesson account at one gym, set once
 * through the constructor.
 */
package com.taltalia.data;

/**
 * A student's lesson account at one gym, as /lessons/get reports it. remainMoney is in cents.
 */
public class LessonSummary {
    private int uid;
    private int gid;
    private int total;
    private int learnt;
    private int remain;
    /**
     * Kept in cents, so a value of 150000 stands for 1500.00 in whole units, and display code
     * divides by 100.
     */
    private int remainMoney;

    public LessonSummary(int uid, int gid, int total, int learnt, int remain, int remainMoney) {
        this.uid = uid;
        this.gid = gid;
        this.total = total;
        this.learnt = learnt;
        this.remain = remain;
        this.remainMoney = remainMoney;
    }

    public int getUid() {
        return uid;
    }

    public int getGid() {
        return gid;
    }

    public int getTotal() {
        return total;
    }

    public int getLearnt() {
        return learnt;
    }

    public int getRemain() {
        return remain;
    }

    public int getRemainMoney() {
        return remainMoney;
    }
}
