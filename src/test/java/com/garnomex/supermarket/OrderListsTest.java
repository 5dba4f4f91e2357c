/*
 * Runs the app under Robolectric against a local HTTP order server read from a JSON data file:
 * each test starts the server, points ApiConfig at it through the api.url property, writes a
 * customer id into the session, builds MainActivity and drives its two list screens. Replies come
 * in on Volley's threads and reach the app through the main looper, so waitFor alternates looper
 * idling and real sleeps until a condition on the screen holds. The tests cover the listed rows,
 * the session total, paging on scroll including a failed page, pull to refresh with late replies,
 * the empty state and hiding the keyboard.
 */
package com.garnomex.supermarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garnomex.supermarket.adapter.TrackerAdapter;
import com.garnomex.supermarket.helper.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import orderserver.OrderServer;

/**
 * Opens MainActivity against the order server stand-in from stubs/, for a signed-in customer.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderListsTest {

    private OrderServer server;

    @Before
    public void startServer() throws Exception {
        server = new OrderServer("stubs/orders.json");
        // Port 0 gives a new free port on each start, so the property is set every time; ApiConfig
        // reads it on each request, so a restarted server is used at once.
        System.setProperty("api.url", server.url());
    }

    @After
    public void stopServer() {
        System.clearProperty("api.url");
        server.stop();
    }

    /** Signs the customer in, as the app's sign-in would, and opens the app. */
    private static MainActivity open(String customerId) {
        // Writes under the key "id" in the same preferences Session reads; setup() then takes the
        // activity through create, start and resume.
        new Session(RuntimeEnvironment.getApplication()).setData("id", customerId);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, as Volley delivers its replies there. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds, each moving the looper clock 20 ms and sleeping 20 ms of real time,
        // so at least about ten seconds before giving up; the sleep lets the server and Volley
        // threads run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static RecyclerView list(View screen) {
        return screen.findViewById(R.id.recyclerView);
    }

    /** The order ids and current statuses shown in the list's rows. */
    private static List<String> rows(View screen) {
        RecyclerView recyclerView = list(screen);
        // Lets layout bind the rows first; findViewHolderForAdapterPosition gives null for a row
        // without a holder, which would throw on the next line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
            View row = recyclerView.findViewHolderForAdapterPosition(i).itemView;
            rows.add(((TextView) row.findViewById(R.id.txtOrderId)).getText() + " " + ((TextView) row.findViewById(R.id.txtStatus)).getText());
        }
        return rows;
    }

    /** Opens the app as the customer and checks the screen's rows and the total kept in the session. */
    private static void assertListed(String customerId, int screenId, List<String> expectedRows) throws Exception {
        View screen = open(customerId).findViewById(screenId);
        // The adapter is set only once a reply with orders has come in, so null means still
        // waiting.
        waitFor(() -> list(screen).getAdapter() != null);

        assertEquals(expectedRows, rows(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.mShimmerViewContainer).getVisibility());
        // The server's total counts every matching order; with fewer than ten, e.g. customer 3's
        // two received orders, it equals the row count, "2".
        assertEquals(String.valueOf(expectedRows.size()), new Session(screen.getContext()).getData("total"));
    }

    @Test
    public void receivedOrdersOfTheCustomerAreListed() throws Exception {
        assertListed("3", R.id.receivedOrders, List.of("Order #17 received", "Order #18 received"));
    }

    @Test
    public void cancelledOrdersShowTheirLastStatus() throws Exception {
        assertListed("4", R.id.cancelledOrders, List.of("Order #20 cancelled", "Order #21 cancelled"));
    }

    /** Scrolls the screen's list to its very bottom, as a finger would. */
    private static void scrollToBottom(View screen) {
        NestedScrollView scrollView = screen.findViewById(R.id.scrollView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        scrollView.scrollTo(0, 0);
        scrollView.scrollTo(0, scrollView.getChildAt(0).getMeasuredHeight() - scrollView.getMeasuredHeight());
    }

    @Test
    public void scrollingToTheBottomLoadsTheNextPageUntilAllAreListed() throws Exception {
        MainActivity activity = open("1");
        waitFor(() -> list(activity.findViewById(R.id.receivedOrders)).getAdapter() != null
                && list(activity.findViewById(R.id.cancelledOrders)).getAdapter() != null);
        // Each pair is a screen and its order count; the first page holds ten, so the second page
        // holds 2 and 1.
        int[][] screens = {{R.id.receivedOrders, 12}, {R.id.cancelledOrders, 11}};
        String[] lastRows = {"Order #12 received", "Order #29 cancelled"};
        for (int i = 0; i < screens.length; i++) {
            View screen = activity.findViewById(screens[i][0]);
            int total = screens[i][1];
            RecyclerView.Adapter<?> adapter = list(screen).getAdapter();
            assertEquals(10, adapter.getItemCount());

            // A page that can't be had takes its loading row out again; the next scroll asks anew.
            server.stop();
            // With no server the scroll still adds the null progress row at position 10; the
            // failed reply takes it out again.
            scrollToBottom(screen);
            assertEquals(TrackerAdapter.VIEW_TYPE_LOADING, adapter.getItemViewType(10));
            waitFor(() -> adapter.getItemCount() == 10);
            // The new server listens on another port and updates api.url, so the next request
            // reaches it.
            startServer();

            scrollToBottom(screen);
            assertEquals(TrackerAdapter.VIEW_TYPE_LOADING, adapter.getItemViewType(10));
            // Both checks are needed: on the cancelled screen the count is already 11 while the
            // progress row sits at position 10, so that position must also hold an order.
            waitFor(() -> adapter.getItemCount() == total && adapter.getItemViewType(10) == TrackerAdapter.VIEW_TYPE_ITEM);
            // The last row sits at total - 1, e.g. index 11 of 12 on the received screen.
            assertEquals(lastRows[i], rows(screen).get(total - 1));
            assertEquals(String.valueOf(total), new Session(activity).getData("total"));

            // With all orders listed, another scroll to the bottom adds no row.
            scrollToBottom(screen);
            assertEquals(total, adapter.getItemCount());
        }
    }

    /** Pulls the screen's list down to refresh it. */
    private static void pull(View screen) throws Exception {
        // A finished pull ends in SwipeRefreshLayout's animation, which Robolectric never draws to
        // its end; that end calls the refresh listener, as here.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is private, so access must be opened before reading it.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(R.id.swipeLayout))).onRefresh();
    }

    @Test
    public void pullToRefreshLoadsTheFirstPageAgain() throws Exception {
        MainActivity activity = open("1");
        for (int screen : new int[]{R.id.receivedOrders, R.id.cancelledOrders}) {
            View view = activity.findViewById(screen);
            waitFor(() -> list(view).getAdapter() != null);
            RecyclerView.Adapter<?> adapter = list(view).getAdapter();
            List<String> firstPage = rows(view);
            scrollToBottom(view);
            // Waits for the second page so the refresh has more than one page to drop.
            waitFor(() -> adapter.getItemCount() > 10 && adapter.getItemViewType(10) == TrackerAdapter.VIEW_TYPE_ITEM);

            pull(view);
            // A refresh puts in a new adapter, so a change of identity marks its arrival.
            waitFor(() -> list(view).getAdapter() != adapter);
            assertEquals(firstPage, rows(view));

            // Pulled twice while the next page is still on its way: the late replies are let go.
            RecyclerView.Adapter<?> refreshed = list(view).getAdapter();
            // Starts a next-page request, and the two pulls follow before it can be answered.
            scrollToBottom(view);
            pull(view);
            pull(view);
            waitFor(() -> list(view).getAdapter() != refreshed);
            // Gives replies still under way half a second of real time; the rows must still be the
            // first page afterwards.
            Thread.sleep(500);
            assertEquals(firstPage, rows(view));
        }
    }

    @Test
    public void customerWithoutOrdersSeesTheNoDataText() throws Exception {
        // Customer 2 has no orders of either status, so the server answers with an error and no
        // adapter is set.
        MainActivity activity = open("2");
        for (int screen : new int[]{R.id.receivedOrders, R.id.cancelledOrders}) {
            View nodata = activity.findViewById(screen).findViewById(R.id.nodata);
            waitFor(() -> nodata.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, activity.findViewById(screen).findViewById(R.id.mShimmerViewContainer).getVisibility());
            assertNull(list(activity.findViewById(screen)).getAdapter());
        }
    }

    @Test
    public void keyboardIsHiddenWhenAListComesBackIntoView() {
        MainActivity activity = open("2");
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        for (int screen : new int[]{R.id.receivedOrders, R.id.cancelledOrders}) {
            Fragment fragment = fragmentManager.findFragmentById(screen);
            // Capping the fragment at STARTED pauses it, so the next step is a real resume.
            fragmentManager.beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.STARTED).commitNow();
            imm.showSoftInput(fragment.getView(), 0);
            assertTrue(shadowOf(imm).isSoftInputVisible());

            // Resuming the fragment is what must hide the keyboard.
            fragmentManager.beginTransaction().setMaxLifecycle(fragment, Lifecycle.State.RESUMED).commitNow();
            assertFalse(shadowOf(imm).isSoftInputVisible());
        }
    }
}
