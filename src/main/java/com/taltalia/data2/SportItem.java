/*
 * Holds one sport row's id, name, duration, detail and calories as set by the constructor, of
 * which only name and detail can be read back.
 */
package com.taltalia.data2;

public class SportItem {
    private int id;
    private String name;
    private int duration;
    private String detail;
    private int calories;

    public SportItem(int id, String name, int duration, String detail, int calories){
        this.id = id;
        this.name = name;
        this.duration = duration;
        this.detail = detail;
        this.calories = calories;
    }

    public String getName(){
        return name;
    }

    public String getDetail(){
        return detail;
    }
}
