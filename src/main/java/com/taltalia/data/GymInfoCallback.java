package com.taltalia.data;

/**
 * Receives the gym information of a request, or its failure result.
 */
public interface GymInfoCallback {
    void onSuccess(GymInfo gymInfo);

    void onFailure(ApiResult result);
}
