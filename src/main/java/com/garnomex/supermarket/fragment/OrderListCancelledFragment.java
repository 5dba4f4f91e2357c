/*
 * Lists the signed-in user's cancelled orders from the order endpoint, ten at a time. getAllOrders
 * builds a fresh list and sends the first-page request. Its reply is parsed into OrderTracker
 * objects, each holding its status history and line items, and is handed to a TrackerAdapter,
 * after which a scroll listener is installed. That listener asks for the next page when the scroll
 * view reaches its exact bottom and the last row is fully visible, showing a loading row
 * meanwhile. The fields offset, total, orderTrackerArrayList and trackerAdapter are shared by all
 * these callbacks, and a swipe refresh resets offset and starts over with a new list.
 */
package com.garnomex.supermarket.fragment;

import android.app.Activity;
import android.content.Context;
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

public class OrderListCancelledFragment extends Fragment {
    /**
     * Inflated layout, kept so hideKeyboard can reach its window token after onCreateView.
     */
    View root;
    RecyclerView recyclerView;
    Session session;
    SwipeRefreshLayout swipeLayout;
    private NestedScrollView nestedScrollView;
    Activity activity;
    TextView nodata;
    private ShimmerFrameLayout mShimmerViewContainer;
    /**
     * Start index of the page most recently asked for. It is zero for the first page, grows by 10
     * for each page, and is rolled back by 10 when a page fails.
     */
    private int offset = 0;
    /**
     * Order count reported by the first page's reply. Paging stops once the list holds this many
     * entries.
     */
    private int total = 0;
    /**
     * The adapter's backing list. Each getAllOrders call replaces this reference, and callbacks
     * compare against it to spot replies meant for an older list.
     */
    ArrayList<OrderTracker> orderTrackerArrayList;
    TrackerAdapter trackerAdapter;

    public OrderListCancelledFragment() {

    }

    /**
     * Inflates the layout, looks up the views, wires the swipe refresh and starts the first load,
     * so every view field is set before getAllOrders touches it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_order_list, container, false);
        activity = getActivity();
        session = new Session(getActivity());
        recyclerView = root.findViewById(R.id.recyclerView);
        nestedScrollView = root.findViewById(R.id.scrollView);
        mShimmerViewContainer = root.findViewById(R.id.mShimmerViewContainer);
        nodata = root.findViewById(R.id.nodata);
        setHasOptionsMenu(true);
        swipeLayout = root.findViewById(R.id.swipeLayout);
        swipeLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        // A swipe restarts from the first page.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reset before getAllOrders reads offset into the request, so the refresh always
                // asks for page zero and takes the first-page branch of the reply.
                offset = 0;
                // The swipe spinner is hidden at once; the shimmer placeholder shown by
                // getAllOrders stands in as the loading indicator.
                swipeLayout.setRefreshing(false);
                getAllOrders();
            }
        });
        // Initial load when the view is created.
        getAllOrders();
        return root;

    }

    /**
     * Shows the shimmer, replaces the backing list and posts the first-page request. All later
     * work, adapter setup and scroll paging included, happens in the reply callback.
     */
    void getAllOrders() {
        recyclerView.setVisibility(View.GONE);
        mShimmerViewContainer.setVisibility(View.VISIBLE);
        mShimmerViewContainer.startShimmer();
        orderTrackerArrayList = new ArrayList<>();
        // Captured as a final local so this call's callbacks, and the page callbacks nested inside
        // them, can test whether the field still points at the same list.
        final ArrayList<OrderTracker> list = orderTrackerArrayList;
        // A new layout manager is set on every load, so the paging check at the bottom reads
        // positions from the current one.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Request body: orders for the session user's id, filtered to cancelled, starting at
        // offset, at most 10 per page.
        Map<String, String> params = new HashMap<String, String>();
        params.put("get_orders", "1");
        params.put("user_id", session.getData("id"));
        params.put("status", "cancelled");
        params.put("offset", "" + offset);
        params.put("limit", "10");
        // The callback gets a success flag and the raw response body. When the flag is false on
        // the first page, nothing here runs.
        ApiConfig.RequestToVolley(new VolleyCallback() {
            @Override
            public void onSuccess(boolean result, String response) {
                // A reply for a list that a later refresh has replaced is let go.
                if (list != orderTrackerArrayList) {
                    return;
                }
                if (result) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (!jsonObject.getBoolean("error")) {
                            // Parsed from a string field. The value is kept both in this field,
                            // for the scroll check, and in the session.
                            total = Integer.parseInt(jsonObject.getString("total"));
                            session.setData("total", String.valueOf(total));
                            JSONArray jsonArray = new JSONObject(response).getJSONArray("data");
                            // Each element of data is one order. Its status array holds [status,
                            // date] pairs, and its items array holds line items that carry their
                            // own status arrays.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                if (jsonArray.getJSONObject(i) != null) {
                                    JSONObject datas = jsonArray.getJSONObject(i);
                                    JSONArray statuses = datas.getJSONArray("status");
                                    ArrayList<OrderTracker> arrayList = new ArrayList<>();
                                    String orderStatus = null;
                                    String orderDate = null;
                                    // After this loop orderStatus and orderDate hold the last pair
                                    // in the array, which becomes the order's current status; with
                                    // an empty array both stay null.
                                    for (int j = 0; j < statuses.length(); j++) {
                                        JSONArray jsonArray1 = statuses.getJSONArray(j);
                                        orderStatus = jsonArray1.getString(0);
                                        orderDate = jsonArray1.getString(1);
                                        arrayList.add(new OrderTracker(orderStatus, orderDate));
                                    }
                                    ArrayList<OrderTracker> items = new ArrayList<>();
                                    JSONArray arrayItems = datas.getJSONArray("items");
                                    for (int j = 0; j < arrayItems.length(); j++) {
                                        JSONObject item = arrayItems.getJSONObject(j);
                                        JSONArray jsonArrayStatus = item.getJSONArray("status");
                                        ArrayList<OrderTracker> arrayList1 = new ArrayList<>();
                                        String orderDateSub;
                                        String orderStatusSub;
                                        for (int k = 0; k < jsonArrayStatus.length(); k++) {
                                            JSONArray jsonArray1 = jsonArrayStatus.getJSONArray(k);
                                            orderStatusSub = jsonArray1.getString(0);
                                            orderDateSub = jsonArray1.getString(1);
                                            arrayList1.add(new OrderTracker(orderStatusSub, orderDateSub));
                                        }
                                        // Each line item also takes the payment method of its
                                        // parent order.
                                        OrderTracker orderTracker = new OrderTracker(item.getString("id"), item.getString("order_id"), item.getString("product_variant_id"), item.getString("quantity"),
                                                item.getString("price"), item.getString("discount"), item.getString("sub_total"), item.getString("deliver_by"), item.getString("name"), item.getString("image"), item.getString("measurement"), item.getString("unit"), datas.getString("payment_method"), item.getString("active_status"),
                                                item.getString("date_added"), arrayList1, item.getString("return_status"), item.getString("cancelable_status"), item.getString("till_status"), item.getString("discounted_price"), item.getString("tax_percentage"));
                                        items.add(orderTracker);
                                    }
                                    // The order object takes its full status history, its current
                                    // status pair and its parsed line items.
                                    OrderTracker order = new OrderTracker(datas.getString("otp"), datas.getString("user_id"), datas.getString("id"), datas.getString("date_added"), orderStatus, orderDate, arrayList, datas.getString("mobile"), datas.getString("delivery_charge"), datas.getString("payment_method"), datas.getString("address"), datas.getString("total"), datas.getString("final_total"), datas.getString("tax_amount"), datas.getString("tax_percentage"), datas.getString("wallet_balance"), datas.getString("promo_code"), datas.getString("promo_discount"), datas.getString("discount"), datas.getString("discount_rupees"), datas.getString("user_name"), items, datas.getString("active_status"));
                                    orderTrackerArrayList.add(order);
                                }
                            }
                            // Only a first page (offset 0) creates the adapter, swaps the shimmer
                            // for the list, hides the no-data view and installs the scroll
                            // listener. Each refresh therefore replaces the listener and with it
                            // its isLoadMore flag.
                            if (offset == 0) {
                                trackerAdapter = new TrackerAdapter(getContext(), activity, orderTrackerArrayList);
                                recyclerView.setAdapter(trackerAdapter);
                                mShimmerViewContainer.stopShimmer();
                                mShimmerViewContainer.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                                nodata.setVisibility(View.GONE);
                                nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                                    // Lives in the anonymous listener, so every installed listener
                                    // starts with its own flag set to false.
                                    private boolean isLoadMore;

                                    @Override
                                    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                                        // True only at the exact bottom, where scrollY equals the
                                        // content height minus the viewport height; scroll
                                        // positions short of that are ignored.
                                        if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                                            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                                            // With total 25, pages fill the list to 10, 20 and
                                            // then 25, after which this test fails and no more
                                            // pages are asked for.
                                            if (orderTrackerArrayList.size() < total) {
                                                // This guard stops repeated scroll events from
                                                // firing overlapping page requests. It is set when a
                                                // page is asked for and cleared once its reply has
                                                // been handled.
                                                if (!isLoadMore) {
                                                    // Also requires the adapter's last row to be fully
                                                    // on screen. Example: with 10 rows loaded the last
                                                    // completely visible position must be 9.
                                                    if (layoutManager != null && layoutManager.findLastCompletelyVisibleItemPosition() == orderTrackerArrayList.size() - 1) {
                                                        // null entry is the loading row while the next page is fetched
                                                        final int size = orderTrackerArrayList.size();
                                                        orderTrackerArrayList.add(null);
                                                        trackerAdapter.notifyItemInserted(orderTrackerArrayList.size() - 1);
                                                        // Advanced before the request so it carries the next
                                                        // page's start, for example 10 after the first page.
                                                        offset = offset + 10;
                                                        Map<String, String> params = new HashMap<>();

                                                        params.put("get_orders", "1");
                                                        params.put("user_id", session.getData("id"));
                                                        params.put("status", "cancelled");
                                                        params.put("offset", "" + offset);
                                                        params.put("limit", "10");

                                                        ApiConfig.RequestToVolley(new VolleyCallback() {
                                                            @Override
                                                            public void onSuccess(boolean result, String response) {
                                                                // Compares against the list captured by the
                                                                // getAllOrders call that installed this listener.
                                                                // After a refresh the reply is dropped and the new
                                                                // list is left untouched.
                                                                if (list != orderTrackerArrayList) {
                                                                    return;
                                                                }
                                                                if (result) {
                                                                    try {
                                                                        JSONObject jsonObject = new JSONObject(response);
                                                                        if (!jsonObject.getBoolean("error")) {
                                                                            // Only the session copy of total is updated here;
                                                                            // the total field, which the scroll check reads,
                                                                            // keeps the first page's value.
                                                                            session.setData("total", jsonObject.getString("total"));
                                                                            // The loading row is always the last entry, so it is
                                                                            // taken off before new rows are appended. After the
                                                                            // removal the list size equals that row's old
                                                                            // position.
                                                                            orderTrackerArrayList.remove(orderTrackerArrayList.size() - 1);
                                                                            trackerAdapter.notifyItemRemoved(orderTrackerArrayList.size());

                                                                            // Rows are parsed just as for the first page and
                                                                            // appended after the existing ones.
                                                                            JSONArray jsonArray = new JSONObject(response).getJSONArray("data");
                                                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                                                if (jsonArray.getJSONObject(i) != null) {
                                                                                    JSONObject datas = jsonArray.getJSONObject(i);
                                                                                    JSONArray statuses = datas.getJSONArray("status");
                                                                                    ArrayList<OrderTracker> arrayList = new ArrayList<>();
                                                                                    String orderStatus = null;
                                                                                    String orderDate = null;
                                                                                    for (int j = 0; j < statuses.length(); j++) {
                                                                                        JSONArray jsonArray1 = statuses.getJSONArray(j);
                                                                                        orderStatus = jsonArray1.getString(0);
                                                                                        orderDate = jsonArray1.getString(1);
                                                                                        arrayList.add(new OrderTracker(orderStatus, orderDate));
                                                                                    }
                                                                                    ArrayList<OrderTracker> items = new ArrayList<>();
                                                                                    JSONArray arrayItems = datas.getJSONArray("items");
                                                                                    for (int j = 0; j < arrayItems.length(); j++) {
                                                                                        JSONObject item = arrayItems.getJSONObject(j);
                                                                                        JSONArray jsonArrayStatus = item.getJSONArray("status");
                                                                                        ArrayList<OrderTracker> arrayList1 = new ArrayList<>();
                                                                                        String orderDateSub;
                                                                                        String orderStatusSub;
                                                                                        for (int k = 0; k < jsonArrayStatus.length(); k++) {
                                                                                            JSONArray jsonArray1 = jsonArrayStatus.getJSONArray(k);
                                                                                            orderStatusSub = jsonArray1.getString(0);
                                                                                            orderDateSub = jsonArray1.getString(1);
                                                                                            arrayList1.add(new OrderTracker(orderStatusSub, orderDateSub));
                                                                                        }
                                                                                        OrderTracker orderTracker = new OrderTracker(item.getString("id"), item.getString("order_id"), item.getString("product_variant_id"), item.getString("quantity"),
                                                                                                item.getString("price"), item.getString("discount"), item.getString("sub_total"), item.getString("deliver_by"), item.getString("name"), item.getString("image"), item.getString("measurement"), item.getString("unit"), datas.getString("payment_method"), item.getString("active_status"),
                                                                                                item.getString("date_added"), arrayList1, item.getString("return_status"), item.getString("cancelable_status"), item.getString("till_status"), item.getString("discounted_price"), item.getString("tax_percentage"));
                                                                                        items.add(orderTracker);
                                                                                    }
                                                                                    OrderTracker order = new OrderTracker(datas.getString("otp"), datas.getString("user_id"), datas.getString("id"), datas.getString("date_added"), orderStatus, orderDate, arrayList, datas.getString("mobile"), datas.getString("delivery_charge"), datas.getString("payment_method"), datas.getString("address"), datas.getString("total"), datas.getString("final_total"), datas.getString("tax_amount"), datas.getString("tax_percentage"), datas.getString("wallet_balance"), datas.getString("promo_code"), datas.getString("promo_discount"), datas.getString("discount"), datas.getString("discount_rupees"), datas.getString("user_name"), items, datas.getString("active_status"));
                                                                                    orderTrackerArrayList.add(order);
                                                                                }
                                                                            }
                                                                            trackerAdapter.notifyDataSetChanged();
                                                                            trackerAdapter.setLoaded();
                                                                            isLoadMore = false;
                                                                            // Returning here skips the failure cleanup below,
                                                                            // keeping the appended rows and the advanced offset.
                                                                            return;
                                                                        }
                                                                    } catch (JSONException e) {
                                                                        // A parse error ends the shimmer, then falls through
                                                                        // to the cleanup that removes this page's rows.
                                                                        mShimmerViewContainer.stopShimmer();
                                                                        mShimmerViewContainer.setVisibility(View.GONE);
                                                                        recyclerView.setVisibility(View.VISIBLE);
                                                                    }
                                                                }
                                                                // A page that reports an error, fails to parse or
                                                                // fails on the network takes its loading row and any
                                                                // row read before the failure out again, and the next
                                                                // scroll to the bottom asks for the same page.
                                                                orderTrackerArrayList.subList(size, orderTrackerArrayList.size()).clear();
                                                                trackerAdapter.notifyDataSetChanged();
                                                                // Undoes the advance made when the page was asked
                                                                // for, so a retry asks for the same start again.
                                                                offset = offset - 10;
                                                                isLoadMore = false;
                                                            }
                                                        }, activity, "https://store.example/admin/api-firebase/order-process.php", params, false);
                                                        // The flag is set only when a page is asked for.
                                                        isLoadMore = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        } else {
                            // First page flagged as an error by the server: the no-data message is
                            // shown and the shimmer is stopped.
                            recyclerView.setVisibility(View.GONE);
                            nodata.setVisibility(View.VISIBLE);
                            mShimmerViewContainer.stopShimmer();
                            mShimmerViewContainer.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        // A first page that fails to parse ends the shimmer without setting a new
                        // adapter or showing the no-data message.
                        mShimmerViewContainer.stopShimmer();
                        mShimmerViewContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, activity, "https://store.example/admin/api-firebase/order-process.php", params, false);
    }

    /**
     * Hides any soft keyboard left open each time this fragment comes back to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        hideKeyboard();
    }

    /**
     * Any exception is caught and ignored. This includes the NullPointerException thrown when
     * getActivity returns null because the fragment is detached, so calling this method has no
     * effect in that state.
     */
    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the inflated root's window token, so it must run after onCreateView has set
            // root.
            imm.hideSoftInputFromWindow(root.getApplicationWindowToken(), 0);
        } catch (Exception e) {

        }

    }
}
