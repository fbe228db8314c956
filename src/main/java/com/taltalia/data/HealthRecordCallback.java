package com.taltalia.data;

import java.util.ArrayList;

/**
 * Receives the parsed health records of a request, or its failure result.
 */
public interface HealthRecordCallback {
    void onSuccess(ArrayList<HealthRecord> records);

    void onFailure(ApiResult result);
}
