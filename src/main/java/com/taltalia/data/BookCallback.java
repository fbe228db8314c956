package com.taltalia.data;

import java.util.ArrayList;

/**
 * Receives the parsed booking records of a request, or its failure result.
 */
public interface BookCallback {
    void onSuccess(ArrayList<BookRecord> records);

    void onFailure(ApiResult result);
}
