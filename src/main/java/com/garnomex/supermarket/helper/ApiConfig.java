package com.garnomex.supermarket.helper;

import android.app.Activity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

public class ApiConfig {

    /**
     * One queue is shared by every request. It is built from the application context, so it does
     * not hold on to the first activity passed in.
     */
    private static RequestQueue requestQueue;

    /**
     * Sends params as a form POST to url. The reply body goes to the callback with result true, a
     * failed request with result false. When the system property "api.url" is set, it takes the
     * place of the url's scheme and host, e.g. "http://localhost:8080".
     */
    public static void RequestToVolley(final VolleyCallback callback, Activity activity, String url, final Map<String, String> params, boolean isProgress) {
        String apiUrl = System.getProperty("api.url");
        if (apiUrl != null) {
            url = url.replaceFirst("^[a-z]+://[^/]+", apiUrl);
        }
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(activity.getApplicationContext());
        }
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callback.onSuccess(true, response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failure with no message reaches the callback as the text "null", never
                        // as a null string.
                        callback.onSuccess(false, String.valueOf(error.getMessage()));
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley sends these as the form-encoded POST body, so the map must be complete
                // before the request leaves the queue.
                return params;
            }
        };
        requestQueue.add(request);
    }
}
