/*
 * Turns a raw integer weight into a short display string in one weight unit, held by a single
 * lazily created instance. formatWeight divides the raw value by getUnitFactor and appends the
 * name from getUnitStringRes; the unit field starts as jin and no method here changes it.
 */
package com.taltalia.coach.util;

import android.content.Context;

import com.taltalia.everyday.coach.jiaheng.R;

import java.text.DecimalFormat;

public class WeightUnitHelper {
    private static WeightUnitHelper instance;
    private WeightUnit weightUnit = WeightUnit.WEIGHT_UNIT_JIN;

    private WeightUnitHelper() {
    }

    public static WeightUnitHelper getInstance() {
        if (instance == null) {
            instance = new WeightUnitHelper();
        }
        return instance;
    }

    /**
     * Keeps at most one decimal: with jin, 1250 gives 2.5 and 1000 gives 2, each followed by the
     * unit name.
     */
    public String formatWeight(int weight, Context context) {
        DecimalFormat df = new DecimalFormat("#.#");
        return df.format((double) weight / WeightUnitHelper.getInstance().getUnitFactor()) + WeightUnitHelper.getInstance().getUnitName(context);
    }

    public String getUnitName(Context context) {
        return context.getString(getUnitStringRes());
    }

    public int getUnitStringRes() {
        int ret = R.string.weight_unit_jin;
        switch (weightUnit) {
            case WEIGHT_UNIT_JIN:
                ret = R.string.weight_unit_jin;
                break;
            case WEIGHT_UNIT_KG:
                ret = R.string.weight_unit_kg;
                break;
            case WEIGHT_UNIT_POUND:
                ret = R.string.weight_unit_pound;
                break;
            case WEIGHT_UNIT_STONE:
                ret = R.string.weight_unit_st;
                break;
        }
        return ret;
    }

    /**
     * Raw units per one display unit; 1000 per kilogram means the raw weight counts grams, and a
     * jin is 500 of them.
     */
    public double getUnitFactor() {
        switch (weightUnit) {
            case WEIGHT_UNIT_JIN:
                return 500;
            case WEIGHT_UNIT_KG:
                return 1000;
            case WEIGHT_UNIT_POUND:
                return 453.59237;//1 Pound = 0.45359237 Kilograms
            case WEIGHT_UNIT_STONE:
                return 6350.29318;//1 Stone ≈ 6.35029318 Kilograms
            default:
                return 500;
        }
    }

    enum WeightUnit {
        WEIGHT_UNIT_JIN, WEIGHT_UNIT_KG, WEIGHT_UNIT_POUND, WEIGHT_UNIT_STONE
    }
}
