/*
 * Turns a HealthRecord's item list into display items. Parallel arrays are indexed by measure.
 * buildItems walks TYPES in order, finds each type's value in the record, scales it from per mille
 * where needed, and attaches range begins chosen from the user's gender, age and height. Measures
 * missing from the record are skipped, so the list follows the order of TYPES, not the order of
 * the record.
 */
package com.taltalia.coach.health;

import com.taltalia.data.HealthRecord;
import com.taltalia.data.User;
import com.taltalia.everyday.coach.jiaheng.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Builds one BodyDetailItem per measure a record holds, with adult reference ranges: weight from
 * BMI 18.5/24/28, body fat by gender and age and skeletal muscle by gender (Omron tables), visceral
 * fat level 1/10/15. Bone, BMR and impedance have no range.
 */
public class HealthItemFactory {
    /**
     * Index i here must line up with ICONS, TITLES, DESCRIPTIONS, SCALES and UNITS, so a new
     * measure needs an entry in every array.
     */
    private static final String[] TYPES = {"weight", "fat", "muscle", "water", "protein", "bone",
            "visceralfat", "bmr", "impedance50k"};
    private static final int[] ICONS = {R.mipmap.body_item_weight, R.mipmap.body_item_fat,
            R.mipmap.body_item_muscle, R.mipmap.body_item_water, R.mipmap.body_item_protein,
            R.mipmap.body_item_bone, R.mipmap.body_item_visceralfat, R.mipmap.body_item_bmr,
            R.mipmap.body_item_impedance};
    private static final int[] TITLES = {R.string.body_item_weight, R.string.body_item_fat,
            R.string.body_item_muscle, R.string.body_item_water, R.string.body_item_protein,
            R.string.body_item_bone, R.string.body_item_visceralfat, R.string.body_item_bmr,
            R.string.body_item_impedance};
    private static final int[] DESCRIPTIONS = {R.string.body_item_weight_desc,
            R.string.body_item_fat_desc, R.string.body_item_muscle_desc,
            R.string.body_item_water_desc, R.string.body_item_protein_desc,
            R.string.body_item_bone_desc, R.string.body_item_visceralfat_desc,
            R.string.body_item_bmr_desc, R.string.body_item_impedance_desc};
    // per mille to percent for the rates
    private static final float[] SCALES = {1, 10, 10, 10, 10, 1, 1, 1, 1};
    /**
     * null sends weight and bone to the grams formatter, "" shows the visceral fat level with no
     * unit, and the other measures append their own unit text.
     */
    private static final String[] UNITS = {null, "%", "%", "%", "%", null, "", "千卡", "欧"};
    // male under 40, 40-59, 60 and over, then female
    private static final float[][] FAT = {{8, 20, 25}, {11, 22, 28}, {13, 25, 30},
            {21, 33, 39}, {23, 34, 40}, {24, 36, 42}};

    private final HealthRecord record;

    private HealthItemFactory(HealthRecord record) {
        this.record = record;
    }

    public static HealthItemFactory from(HealthRecord record) {
        return new HealthItemFactory(record);
    }

    public ArrayList<BodyDetailItem> buildItems(User user) {
        ArrayList<BodyDetailItem> items = new ArrayList<>();
        for (int i = 0; i < TYPES.length; i++) {
            Float value = valueOf(TYPES[i]);
            if (value != null) {
                // For example, a fat value of 215 becomes 215 / 10 = 21.5%, which for a man under
                // 40 (begins 8, 20, 25) falls in the high stage.
                items.add(new BodyDetailItem(ICONS[i], TITLES[i], DESCRIPTIONS[i],
                        value / SCALES[i], UNITS[i], begins(TYPES[i], user)));
            }
        }
        return items;
    }

    private Float valueOf(String type) {
        JSONArray items = record.getItems();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // The first item whose type matches, ignoring case, wins; a matching item with no
            // numeric value gives NaN, which is below every begin.
            if (item != null && type.equalsIgnoreCase(item.optString("type"))) {
                return (float) item.optDouble("value");
            }
        }
        return null;
    }

    private static float[] begins(String type, User user) {
        boolean male = user.isMale();
        switch (type) {
            case "weight":
                // BMI times height in metres squared, in grams
                float square = user.getHeight() * user.getHeight() / 10f;
                // With height 170, square is 170 * 170 / 10 = 2890, so the begins are 53465, 69360
                // and 80920 grams; an unset height of 0 gives no range.
                return square <= 0 ? null : new float[]{18.5f * square, 24 * square, 28 * square};
            case "fat":
                int age = user.getAge();
                // The row is the gender offset plus the age band: a woman of 45 takes row 3 + 1 =
                // 4, with begins 23, 34, 40.
                return FAT[(male ? 0 : 3) + (age < 40 ? 0 : age < 60 ? 1 : 2)];
            case "muscle":
                return male ? new float[]{33.3f, 39.4f, 44.1f} : new float[]{24.3f, 30.4f, 35.4f};
            case "water":
                return male ? new float[]{55, 65, 70} : new float[]{45, 60, 65};
            case "protein":
                return new float[]{16, 20, 25};
            case "visceralfat":
                return new float[]{1, 10, 15};
            default:
                return null;
        }
    }
}
