package com.garnomex.supermarket;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * The launcher: shows the received and the cancelled order lists, one above the other.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout holds the receivedOrders and cancelledOrders screens, which the tests look up
        // by these ids.
        setContentView(R.layout.activity_main);
    }
}
