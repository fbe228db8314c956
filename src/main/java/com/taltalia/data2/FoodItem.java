/*
 * Holds one food's calorie data and computes the calories for an amount, either per 100 units or
 * per named serving.
 */
package com.taltalia.data2;

public class FoodItem {
    private int id;
    private String name;
    private int unitValue;
    private String serving;
    private int calories;

    public FoodItem(int id, String name, int unitValue, String serving, int calories){
        this.id = id;
        this.name = name;
        this.unitValue = unitValue;
        this.serving = serving;
        this.calories = calories;
    }

    // without a serving name the calories are given per 100 units
    public int caloriesFor(int unit){
        if (serving == null || serving.isEmpty()){
            // Integer division truncates: unit 250 with calories 80 gives 200, and unit 50 with
            // calories 33 gives 16.
            return unit * calories / 100;
        }else {
            return unit * calories;
        }
    }

    public String getName(){
        return name;
    }

    public String getServing(){
        return serving;
    }
}
