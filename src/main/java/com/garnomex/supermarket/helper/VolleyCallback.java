package com.garnomex.supermarket.helper;

/**
 * Receives the outcome of a request sent through {@link ApiConfig#RequestToVolley}: the reply body
 * with result true, or the failure's message with result false.
 */
public interface VolleyCallback {

    /**
     * Failures arrive here too; check result to tell them apart.
     */
    void onSuccess(boolean result, String response);
}
