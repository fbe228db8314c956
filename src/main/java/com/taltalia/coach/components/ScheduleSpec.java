/*
 * A training specification of up to three number-and-unit parts. It is parsed from two
 * '*'-separated strings and formatted back into text.
 */
package com.taltalia.coach.components;

import java.io.Serializable;

public class ScheduleSpec implements Serializable {
    private Long id;
    private String prefixUnit;
    private String middleUnit;
    private String suffixUnit;
    private int prefixValue;
    private int middleValue;
    private int suffixValue;
    private int rank;

    public ScheduleSpec(Long id, String unitStr, String valueStr, int rank) {
        this.id = id;
        this.rank = rank;

        // One unit fills the middle part; two fill middle and suffix; three fill prefix, middle
        // and suffix. split drops trailing empty parts, so "kg*" counts as one unit.
        String[] units = unitStr.split("\\*");
        if (units.length == 1) {
            prefixUnit = null;
            suffixUnit = null;
            middleUnit = units[0];
        } else if (units.length == 2) {
            middleUnit = units[0];
            suffixUnit = units[1];
            prefixUnit = null;
        } else if (units.length == 3) {
            prefixUnit = units[0];
            middleUnit = units[1];
            suffixUnit = units[2];
        }

        String[] values = valueStr.split("\\*");
        // If the value and unit counts differ, every value is zero. Otherwise a non-numeric value
        // makes parseInt throw NumberFormatException.
        if (values.length != units.length) {
            prefixValue = 0;
            middleValue = 0;
            suffixValue = 0;
        } else {
            if (prefixUnit != null) {
                prefixValue = Integer.parseInt(values[0]);
                middleValue = Integer.parseInt(values[1]);
                suffixValue = Integer.parseInt(values[2]);
            } else if (suffixUnit != null) {
                middleValue = Integer.parseInt(values[0]);
                suffixValue = Integer.parseInt(values[1]);
            } else {
                middleValue = Integer.parseInt(values[0]);
            }
        }
    }

    /**
     * Parts with a value of zero or less are left out. For example, units "kg*reps" with values
     * "20*12" format as "20kg*12reps".
     */
    public String format() {
        String text = "";
        if (prefixValue > 0) {
            text = prefixValue + prefixUnit + "*";
        }

        if (middleValue > 0) {
            text += middleValue + middleUnit;
        }

        if (suffixValue > 0) {
            text += "*" + suffixValue + suffixUnit;
        }
        return text;
    }
}
