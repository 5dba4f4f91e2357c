/*
 * Turns a list of orders into RecyclerView rows: getItemViewType picks the row kind from whether
 * the entry at a position is null, onCreateViewHolder inflates the layout for that kind, and
 * onBindViewHolder fills only order rows from the order's getters. The list is the caller's own
 * object, stored without a copy, so the caller adds or removes entries such as the null progress
 * entry and notifies the adapter itself. isLoading turns true when a progress row's holder is
 * created and false again through setLoaded.
 */
package com.garnomex.supermarket.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garnomex.supermarket.R;
import com.garnomex.supermarket.model.OrderTracker;

import java.util.ArrayList;

/**
 * Lists orders, one row each. A null entry in the list stands for the next page while it loads
 * and is shown as a progress row.
 */
public class TrackerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int VIEW_TYPE_ITEM = 0;
    public static final int VIEW_TYPE_LOADING = 1;

    /**
     * Used to format the string resources of each order row.
     */
    Context context;
    /**
     * Its LayoutInflater inflates every row, of either kind.
     */
    Activity activity;
    ArrayList<OrderTracker> orderTrackerArrayList;
    boolean isLoading;

    public TrackerAdapter(Context context, Activity activity, ArrayList<OrderTracker> orderTrackerArrayList) {
        this.context = context;
        this.activity = activity;
        this.orderTrackerArrayList = orderTrackerArrayList;
    }

    /** Ends the loading state once the next page is in the list. */
    public void setLoaded() {
        isLoading = false;
    }

    @Override
    public int getItemViewType(int position) {
        // Eleven entries with a null last give order rows at positions 0 to 9 and
        // VIEW_TYPE_LOADING at position 10.
        return orderTrackerArrayList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return orderTrackerArrayList.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_LOADING) {
            // Set when the holder is made, not when it is bound, so a progress holder that
            // RecyclerView reuses does not set it again.
            isLoading = true;
            return new ViewHolderLoading(LayoutInflater.from(activity).inflate(R.layout.item_progressbar, parent, false));
        }
        return new ViewHolderItem(LayoutInflater.from(activity).inflate(R.layout.item_order, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Progress rows carry no data, so only order holders are filled.
        if (holder instanceof ViewHolderItem) {
            ViewHolderItem viewHolder = (ViewHolderItem) holder;
            OrderTracker order = orderTrackerArrayList.get(position);
            viewHolder.txtOrderId.setText(context.getString(R.string.order_id, order.getId()));
            viewHolder.txtOrderDate.setText(order.getDate_added());
            viewHolder.txtStatus.setText(order.getStatus());
            viewHolder.txtTotal.setText(context.getString(R.string.order_total, order.getFinal_total()));
            // Builds one line per item with a newline only between lines: two items give two
            // lines, no items give empty text, and itemsList must not be null since it is looped
            // over.
            StringBuilder items = new StringBuilder();
            for (OrderTracker item : order.getItemsList()) {
                if (items.length() > 0) {
                    items.append('\n');
                }
                items.append(context.getString(R.string.order_item, item.getName(), item.getQuantity()));
            }
            viewHolder.txtItems.setText(items);
        }
    }

    /**
     * Looks its five text views up once per inflated row, so binding a reused row needs no further
     * lookups.
     */
    static class ViewHolderItem extends RecyclerView.ViewHolder {
        TextView txtOrderId, txtOrderDate, txtStatus, txtItems, txtTotal;

        ViewHolderItem(View itemView) {
            super(itemView);
            txtOrderId = itemView.findViewById(R.id.txtOrderId);
            txtOrderDate = itemView.findViewById(R.id.txtOrderDate);
            txtStatus = itemView.findViewById(R.id.txtStatus);
            txtItems = itemView.findViewById(R.id.txtItems);
            txtTotal = itemView.findViewById(R.id.txtTotal);
        }
    }

    static class ViewHolderLoading extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        ViewHolderLoading(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }
}
