/*
 * Shows the signed-in user's orders with status "received" as a paged list, fetched ten at a time
 * from the order API. onCreateView binds the views and a pull-to-refresh, then calls getAllOrders.
 * That method shows a shimmer placeholder, starts a new list and posts the first page request.
 * When the first page has been parsed into OrderTracker models and bound to a TrackerAdapter, a
 * scroll listener on the NestedScrollView asks for further pages, adding a null row while each
 * request is in flight. The fields offset and total and the current list are shared by these
 * callbacks, and the identity of the list decides whether a late reply still applies.
 */
package com.garnomex.supermarket.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garnomex.supermarket.R;
import com.garnomex.supermarket.adapter.TrackerAdapter;
import com.garnomex.supermarket.helper.ApiConfig;
import com.garnomex.supermarket.helper.Session;
import com.garnomex.supermarket.helper.VolleyCallback;
import com.garnomex.supermarket.model.OrderTracker;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment holding the received-orders list; options menu participation is turned on and the soft
 * keyboard is hidden on each resume.
 */
public class OrderListReceivedFragment extends Fragment {

    Activity activity;
    Session session;
    View root;
    RecyclerView recyclerView;
    TrackerAdapter trackerAdapter;
    /**
     * Replaced by a new ArrayList on every getAllOrders call and shared with the adapter, so rows
     * added or removed here appear on screen after a notify call. Reply handlers compare their
     * captured list with this field to tell whether they are stale.
     */
    ArrayList<OrderTracker> orderTrackerArrayList;
    TextView nodata;
    /**
     * Placeholder animation shown while the first page loads, in place of the swipe spinner.
     */
    private ShimmerFrameLayout mShimmerViewContainer;
    private NestedScrollView scrollView;
    /**
     * Start index sent to the server. It moves in steps of 10 (0, 10, 20, ...) as pages are
     * requested and goes back by 10 when a page fails.
     */
    private int offset = 0;
    /**
     * Order count reported by the first page reply; paging stops once the list holds this many
     * entries.
     */
    private int total = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment returns the view itself.
        root = inflater.inflate(R.layout.fragment_order_list, container, false);
        activity = getActivity();
        // Session supplies the user id for every request and receives the reported total.
        session = new Session(activity);
        recyclerView = root.findViewById(R.id.recyclerView);
        scrollView = root.findViewById(R.id.scrollView);
        mShimmerViewContainer = root.findViewById(R.id.mShimmerViewContainer);
        nodata = root.findViewById(R.id.nodata);
        setHasOptionsMenu(true);

        final SwipeRefreshLayout swipeLayout = root.findViewById(R.id.swipeLayout);
        swipeLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Paging starts over from the first page. The reply handler only binds the adapter
                // and attaches the scroll listener when offset is 0, so it must be reset before
                // getAllOrders runs.
                offset = 0;
                // The swipe spinner is dismissed at once, because getAllOrders shows the shimmer
                // as its own loading indicator.
                swipeLayout.setRefreshing(false);
                getAllOrders();
            }
        });
        // First load when the view is created; offset is still 0 here.
        getAllOrders();
        return root;
    }

    /**
     * Reloads the list from the first page. It hides the RecyclerView behind the shimmer, starts a
     * fresh list, and posts a request whose callback parses the orders, binds a new adapter and
     * sets up paging. The request is asynchronous, so every view change after the call happens
     * inside the callback.
     */
    void getAllOrders() {
        recyclerView.setVisibility(View.GONE);
        mShimmerViewContainer.setVisibility(View.VISIBLE);
        mShimmerViewContainer.startShimmer();

        // Starting a new list object makes any reply still in flight for the old list fail the
        // identity check and be ignored.
        orderTrackerArrayList = new ArrayList<>();
        // Captured as final so both reply callbacks can compare it against the field at the time
        // they run.
        final ArrayList<OrderTracker> list = orderTrackerArrayList;
        // A new layout manager is set on every reload; the scroll listener reads it back through
        // getLayoutManager to find the last fully visible row.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(linearLayoutManager);
        Map<String, String> params = new HashMap<>();
        params.put("get_orders", "1");
        params.put("user_id", session.getData("id"));
        params.put("status", "received");
        // With offset 0 and limit 10 the first request asks for orders 0 to 9.
        params.put("offset", "" + offset);
        params.put("limit", "10");

        ApiConfig.RequestToVolley(new VolleyCallback() {
            @Override
            public void onSuccess(boolean result, String response) {
                // A reply for a list that a later refresh has replaced is let go.
                if (list != orderTrackerArrayList) {
                    return;
                }
                // Only a true result leads to parsing or to any view change in this callback.
                if (result) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // An "error" value of true goes to the else branch below, which shows the
                        // empty-state text.
                        if (!jsonObject.getBoolean("error")) {
                            // The total is read as a string and parsed. It decides whether
                            // scrolling asks for more pages and is also stored in the session.
                            total = Integer.parseInt(jsonObject.getString("total"));
                            session.setData("total", String.valueOf(total));
                            JSONArray jsonArray = new JSONObject(response).getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                if (jsonArray.getJSONObject(i) != null) {
                                    JSONObject objJson = jsonArray.getJSONObject(i);
                                    // Each status entry is a two-element array of title then date.
                                    // After the loop, title and date hold the last entry's values,
                                    // or stay null when the array is empty. For example, entries
                                    // [A, d1] and [B, d2] leave title B and date d2, with both
                                    // kept in statusObjArray.
                                    JSONArray statusObj = objJson.getJSONArray("status");
                                    String date = null, title = null;
                                    ArrayList<OrderTracker> statusObjArray = new ArrayList<>();
                                    for (int j = 0; j < statusObj.length(); j++) {
                                        JSONArray statusEntry = statusObj.getJSONArray(j);
                                        title = statusEntry.getString(0);
                                        date = statusEntry.getString(1);
                                        statusObjArray.add(new OrderTracker(title, date));
                                    }

                                    // Each order carries its own items. Every item has its own
                                    // status history, parsed the same way into newArray.
                                    ArrayList<OrderTracker> modelArrayList = new ArrayList<>();
                                    JSONArray itemArray = objJson.getJSONArray("items");
                                    for (int k = 0; k < itemArray.length(); k++) {
                                        JSONObject order = itemArray.getJSONObject(k);
                                        JSONArray statusObj1 = order.getJSONArray("status");
                                        ArrayList<OrderTracker> newArray = new ArrayList<>();
                                        for (int j = 0; j < statusObj1.length(); j++) {
                                            JSONArray statusEntry = statusObj1.getJSONArray(j);
                                            String title1 = statusEntry.getString(0);
                                            String date1 = statusEntry.getString(1);
                                            newArray.add(new OrderTracker(title1, date1));
                                        }

                                        // The item model takes payment_method from the parent
                                        // order object, not from the item.
                                        OrderTracker model = new OrderTracker(order.getString("id"), order.getString("order_id"),
                                                order.getString("product_variant_id"), order.getString("quantity"), order.getString("price"),
                                                order.getString("discount"), order.getString("sub_total"), order.getString("deliver_by"),
                                                order.getString("name"), order.getString("image"), order.getString("measurement"), order.getString("unit"),
                                                objJson.getString("payment_method"), order.getString("active_status"), order.getString("date_added"),
                                                newArray, order.getString("return_status"), order.getString("cancelable_status"),
                                                order.getString("till_status"), order.getString("discounted_price"), order.getString("tax_percentage"));
                                        modelArrayList.add(model);
                                    }

                                    // The order model gets the last status title and date as well
                                    // as the full history and the item list built above.
                                    OrderTracker orderModel = new OrderTracker(objJson.getString("otp"),
                                            objJson.getString("user_id"), objJson.getString("id"), objJson.getString("date_added"),
                                            title, date, statusObjArray, objJson.getString("mobile"),
                                            objJson.getString("delivery_charge"), objJson.getString("payment_method"), objJson.getString("address"),
                                            objJson.getString("total"), objJson.getString("final_total"), objJson.getString("tax_amount"),
                                            objJson.getString("tax_percentage"), objJson.getString("wallet_balance"), objJson.getString("promo_code"),
                                            objJson.getString("promo_discount"),objJson.getString("discount"),objJson.getString("discount_rupees"),
                                            objJson.getString("user_name"), modelArrayList, objJson.getString("active_status"));
                                    // Added to the field. While the list is current it is the same
                                    // object as the captured list.
                                    orderTrackerArrayList.add(orderModel);
                                }
                            }

                            // Binding and listener setup happen only when offset is 0, which every
                            // call from this fragment's shown code satisfies.
                            if (offset == 0) {
                                // The adapter is given the list object itself, so the paging code
                                // below changes its rows by editing orderTrackerArrayList and
                                // calling notify methods.
                                trackerAdapter = new TrackerAdapter(getContext(), activity, orderTrackerArrayList);
                                recyclerView.setAdapter(trackerAdapter);
                                mShimmerViewContainer.stopShimmer();
                                mShimmerViewContainer.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                                nodata.setVisibility(View.GONE);
                                // Load the next page once the list is scrolled to the bottom
                                scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                                    // Per-listener flag; true from the moment a page is requested
                                    // until its reply has been handled.
                                    private boolean isLoadMore;

                                    @Override
                                    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                                        // Largest scroll offset the content allows. For example,
                                        // content 2400 px tall inside a 1600 px view gives 800.
                                        int maxScrollY = v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight();
                                        // Only an exact match with the bottom position triggers a
                                        // page load.
                                        if (scrollY == maxScrollY) {
                                            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                                            // For example, with total 25 and 10 rows loaded, more
                                            // pages are fetched; once 25 rows are present no
                                            // request is sent.
                                            if (orderTrackerArrayList.size() < total) {
                                                // Only one page request may run at a time. The flag
                                                // is cleared once the reply has been handled.
                                                if (!isLoadMore) {
                                                    // Requires the last row of the list to be fully
                                                    // visible, so a scroll event that reaches the bottom
                                                    // before the rows are laid out sends no request.
                                                    if (linearLayoutManager != null && linearLayoutManager.findLastCompletelyVisibleItemPosition() == orderTrackerArrayList.size() - 1) {
                                                        // Row count before the loading row is added; failure
                                                        // handling trims the list back to this size.
                                                        final int size = orderTrackerArrayList.size();
                                                        // A null entry is appended and reported to the
                                                        // adapter as a new row while the page loads. For
                                                        // example, 10 rows become 11, with the insert at
                                                        // index 10.
                                                        orderTrackerArrayList.add(null);
                                                        trackerAdapter.notifyItemInserted(orderTrackerArrayList.size() - 1);
                                                        // The next page begins 10 after the last one
                                                        // requested: 0 becomes 10, then 20.
                                                        offset = offset + 10;
                                                        Map<String, String> params = new HashMap<>();
                                                        params.put("get_orders", "1");
                                                        params.put("user_id", session.getData("id"));
                                                        params.put("status", "received");
                                                        params.put("offset", "" + offset);
                                                        params.put("limit", "10");

                                                        ApiConfig.RequestToVolley(new VolleyCallback() {
                                                            @Override
                                                            public void onSuccess(boolean result, String response) {
                                                                // Same staleness check as the first request. A
                                                                // refresh during paging makes this reply do nothing,
                                                                // including its rollback.
                                                                if (list != orderTrackerArrayList) {
                                                                    return;
                                                                }
                                                                if (result) {
                                                                    try {
                                                                        JSONObject jsonObject = new JSONObject(response);
                                                                        if (!jsonObject.getBoolean("error")) {
                                                                            // Stores the newly reported total in the session;
                                                                            // the total field used for the paging limit keeps
                                                                            // its first-page value.
                                                                            session.setData("total", jsonObject.getString("total"));
                                                                            // The null loading row is taken off before the new
                                                                            // orders are appended. Once removed, the list size
                                                                            // equals its former index, for example 11 becomes 10
                                                                            // and notifyItemRemoved(10) is sent.
                                                                            orderTrackerArrayList.remove(orderTrackerArrayList.size() - 1);
                                                                            trackerAdapter.notifyItemRemoved(orderTrackerArrayList.size());
                                                                            JSONArray jsonArray = new JSONObject(response).getJSONArray("data");
                                                                            // Orders in this page are parsed exactly as in the
                                                                            // first request and appended after the existing
                                                                            // rows.
                                                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                                                if (jsonArray.getJSONObject(i) != null) {
                                                                                    JSONObject objJson = jsonArray.getJSONObject(i);
                                                                                    JSONArray statusObj = objJson.getJSONArray("status");
                                                                                    String date = null, title = null;
                                                                                    ArrayList<OrderTracker> statusObjArray = new ArrayList<>();
                                                                                    for (int j = 0; j < statusObj.length(); j++) {
                                                                                        JSONArray statusEntry = statusObj.getJSONArray(j);
                                                                                        title = statusEntry.getString(0);
                                                                                        date = statusEntry.getString(1);
                                                                                        statusObjArray.add(new OrderTracker(title, date));
                                                                                    }

                                                                                    ArrayList<OrderTracker> modelArrayList = new ArrayList<>();
                                                                                    JSONArray itemArray = objJson.getJSONArray("items");
                                                                                    for (int k = 0; k < itemArray.length(); k++) {
                                                                                        JSONObject order = itemArray.getJSONObject(k);
                                                                                        JSONArray statusObj1 = order.getJSONArray("status");
                                                                                        ArrayList<OrderTracker> newArray = new ArrayList<>();
                                                                                        for (int j = 0; j < statusObj1.length(); j++) {
                                                                                            JSONArray statusEntry = statusObj1.getJSONArray(j);
                                                                                            String title1 = statusEntry.getString(0);
                                                                                            String date1 = statusEntry.getString(1);
                                                                                            newArray.add(new OrderTracker(title1, date1));
                                                                                        }

                                                                                        OrderTracker model = new OrderTracker(order.getString("id"), order.getString("order_id"),
                                                                                                order.getString("product_variant_id"), order.getString("quantity"), order.getString("price"),
                                                                                                order.getString("discount"), order.getString("sub_total"), order.getString("deliver_by"),
                                                                                                order.getString("name"), order.getString("image"), order.getString("measurement"), order.getString("unit"),
                                                                                                objJson.getString("payment_method"), order.getString("active_status"), order.getString("date_added"),
                                                                                                newArray, order.getString("return_status"), order.getString("cancelable_status"),
                                                                                                order.getString("till_status"), order.getString("discounted_price"), order.getString("tax_percentage"));
                                                                                        modelArrayList.add(model);
                                                                                    }

                                                                                    OrderTracker orderModel = new OrderTracker(objJson.getString("otp"),
                                                                                            objJson.getString("user_id"), objJson.getString("id"), objJson.getString("date_added"),
                                                                                            title, date, statusObjArray, objJson.getString("mobile"),
                                                                                            objJson.getString("delivery_charge"), objJson.getString("payment_method"), objJson.getString("address"),
                                                                                            objJson.getString("total"), objJson.getString("final_total"), objJson.getString("tax_amount"),
                                                                                            objJson.getString("tax_percentage"), objJson.getString("wallet_balance"), objJson.getString("promo_code"),
                                                                                            objJson.getString("promo_discount"),objJson.getString("discount"),objJson.getString("discount_rupees"),
                                                                                            objJson.getString("user_name"), modelArrayList, objJson.getString("active_status"));
                                                                                    orderTrackerArrayList.add(orderModel);
                                                                                }
                                                                            }
                                                                            // One full refresh covers all rows appended from
                                                                            // this page.
                                                                            trackerAdapter.notifyDataSetChanged();
                                                                            // Tells the adapter the page has finished loading.
                                                                            trackerAdapter.setLoaded();
                                                                            // Lets the next scroll to the bottom request another
                                                                            // page.
                                                                            isLoadMore = false;
                                                                            // On a successful parse the method returns here and
                                                                            // leaves the views unchanged. An "error" reply or a
                                                                            // JSONException falls through to the shimmer reset below.
                                                                            return;
                                                                        }
                                                                    } catch (JSONException e) {
                                                                    }
                                                                    // Reached only with a true result, after an "error"
                                                                    // reply or a parse failure. Execution then continues
                                                                    // into the rollback below.
                                                                    mShimmerViewContainer.stopShimmer();
                                                                    mShimmerViewContainer.setVisibility(View.GONE);
                                                                    recyclerView.setVisibility(View.VISIBLE);
                                                                }
                                                                // The page did not come: its loading row and any row read
                                                                // before the failure go again, and the next scroll to the
                                                                // bottom asks for the same page.
                                                                orderTrackerArrayList.subList(size, orderTrackerArrayList.size()).clear();
                                                                trackerAdapter.notifyDataSetChanged();
                                                                // Undoes the increment made when the page was
                                                                // requested, so a failed page at offset 10 is asked
                                                                // for again at offset 10.
                                                                offset = offset - 10;
                                                                // Clears the flag on the failure path as well, so
                                                                // scrolling can retry.
                                                                isLoadMore = false;
                                                            }
                                                        }, activity, "https://shop-backend.example/admin/api-firebase/order-process.php", params, false);
                                                        // This is set as soon as a page is asked for, so
                                                        // repeated scroll events cannot send the same offset
                                                        // twice.
                                                        isLoadMore = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                            return;
                        } else {
                            // An error reply on the first load shows the nodata text and stops the
                            // shimmer; no adapter is bound and no scroll listener is attached.
                            recyclerView.setVisibility(View.GONE);
                            nodata.setVisibility(View.VISIBLE);
                            mShimmerViewContainer.stopShimmer();
                            mShimmerViewContainer.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            return;
                        }
                    } catch (JSONException e) {
                    }
                    // Reached only when the first page fails to parse. The shimmer stops and the
                    // list view is shown, but no new adapter is bound and no scroll listener is
                    // attached.
                    mShimmerViewContainer.stopShimmer();
                    mShimmerViewContainer.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
        }, activity, "https://shop-backend.example/admin/api-firebase/order-process.php", params, false);
    }

    /**
     * Hides the soft keyboard every time the fragment becomes visible again.
     */
    @Override
    public void onResume() {
        super.onResume();
        hideKeyboard();
    }

    /**
     * Any exception, such as the one thrown when the fragment has no activity or no view yet, is
     * swallowed, so the call never fails.
     */
    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Uses the window token of the inflated root view; flags of 0 request a plain hide.
            imm.hideSoftInputFromWindow(root.getApplicationWindowToken(), 0);
        } catch (Exception e) {
        }
    }

}
