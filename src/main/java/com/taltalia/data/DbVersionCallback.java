package com.taltalia.data;

/**
 * Receives the database version info of a request, or its failure result.
 */
public interface DbVersionCallback {
    void onSuccess(DbVersionInfo info);

    void onFailure(ApiResult result);
}
