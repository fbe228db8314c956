/*
 * Parses one gym membership record from JSON for a user whose id is passed in separately. Every
 * JSON key is optional, and a missing key leaves its field default. The last-arrival time is
 * converted on the way in, and the remaining fields are exposed through getters.
 */
package com.taltalia.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GymMembership implements Serializable {
    /**
     * The primitive ids have no initializer, so any key missing from the JSON leaves them at 0.
     */
    private int userId;
    private int recordId;
    private int coachId;
    private int gymId;
    /**
     * Boxed defaults, so the getters return false and 0L rather than null when a key is absent.
     */
    private Boolean valid = false;
    private Long lastArrive = 0L;
    private int remainDays = 0;
    private String coachName = "";

    GymMembership(JSONObject jGym, int userId) {
        this.userId = userId;

        try {
            if (jGym.has("id")) {
                this.recordId = jGym.getInt("id");
            }

            if (jGym.has("cid")) {
                this.coachId = jGym.getInt("cid");
            }

            if (jGym.has("coach_name") && ! jGym.isNull("coach_name")) {
                this.coachName = jGym.getString("coach_name");
            }

            if (jGym.has("gid")) {
                this.gymId = jGym.getInt("gid");
            }

            if (jGym.has("is_valid")) {
                this.valid = jGym.getBoolean("is_valid");
            }

            if (jGym.has("last_arrive")) {
                // The JSON value is in seconds and is stored in milliseconds; for example, 1500
                // becomes 1500000.
                this.lastArrive = jGym.getLong("last_arrive") * 1000L;
            }

            if (jGym.has("remain_day")) {
                this.remainDays = jGym.getInt("remain_day");
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getUserId() {
        return this.userId;
    }

    public int getRecordId() {
        return this.recordId;
    }

    public int getGymId() {
        return this.gymId;
    }

    public Boolean getValid() {
        return this.valid;
    }

    public Long getLastArrive() {
        return this.lastArrive;
    }

    public int getRemainDays() {
        return this.remainDays;
    }
}
