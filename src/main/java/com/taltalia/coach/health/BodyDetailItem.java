/*
 * Holds one measure built by HealthItemFactory and renders it. The value and every range begin go
 * through the same formatter, and getRangeStage places the value among the begins, which must
 * ascend.
 */
package com.taltalia.coach.health;

import android.content.Context;

import com.taltalia.coach.util.WeightUnitHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * One measure of a health record: icon, title, value, the begins of its normal, high and very high
 * ranges, and the stage its value falls in.
 */
public class BodyDetailItem {
    public enum RangeStage {
        RANGE_STAGE_LOW, RANGE_STAGE_NORMAL, RANGE_STAGE_HIGH, RANGE_STAGE_VERY_HIGH
    }

    private final int icon;
    private final int title;
    private final int description;
    private final float value;
    // null: a weight in grams, shown in WeightUnitHelper's unit
    private final String unit;
    /**
     * Holds at most three ascending begins, because the stage index can reach begins.length and
     * there are only four stages; null means the measure has no range.
     */
    private final float[] begins;

    BodyDetailItem(int icon, int title, int description, float value, String unit, float[] begins) {
        this.icon = icon;
        this.title = title;
        this.description = description;
        this.value = value;
        this.unit = unit;
        this.begins = begins;
    }

    public int getIcon() {
        return icon;
    }

    public int getTitle() {
        return title;
    }

    public CharSequence getValueText(Context context) {
        return format(value, context);
    }

    public ArrayList<String> getRangeBeginLabels(Context context) {
        if (begins == null) {
            return null;
        }
        ArrayList<String> labels = new ArrayList<>();
        for (float begin : begins) {
            labels.add(format(begin, context));
        }
        return labels;
    }

    public RangeStage getRangeStage() {
        int stage = 1;
        if (begins != null) {
            stage = 0;
            // Counts the begins at or below the value. With begins 1, 10, 15, a value of 12 passes
            // two and gives RANGE_STAGE_HIGH, and 0.5 gives LOW; with no begins the stage stays
            // NORMAL.
            while (stage < begins.length && value >= begins[stage]) {
                stage++;
            }
        }
        return RangeStage.values()[stage];
    }

    public int getDescription() {
        return description;
    }

    private String format(float number, Context context) {
        if (unit == null) {
            // Weights are rounded to whole grams before WeightUnitHelper shows them in the chosen
            // unit.
            return WeightUnitHelper.getInstance().formatWeight(Math.round(number), context);
        }
        // Shows at most one decimal and drops a trailing zero: 21.5 gives "21.5%" and 25.0 gives
        // "25%".
        return new DecimalFormat("#.#").format(number) + unit;
    }
}
