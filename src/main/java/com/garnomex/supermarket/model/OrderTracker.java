/*
 * Holds an order's data as plain strings, exactly as passed in, with no parsing or checks. Each
 * constructor fills only its own set of fields and leaves the rest null, so which getters give a
 * value depends on how the object was made: the adapter reads id, date, status, final total and
 * items from orders, and name and quantity from the items inside them. Status histories and item
 * lists are themselves lists of this same type.
 */
package com.garnomex.supermarket.model;

import java.util.ArrayList;

/**
 * One of three things, by the constructor used: an entry of a status history (a status and its
 * date), an item of an order, or an order with its history and its items.
 */
public class OrderTracker {

    /**
     * Fields of an item of an order, several of them also set by the order constructor; amounts,
     * counts and dates all stay strings.
     */
    String id, order_id, product_variant_id, quantity, price, discount, sub_total, deliver_by, name, image, measurement, unit,
            payment_method, active_status, date_added, return_status, cancelable_status, till_status, discounted_price, tax_percentage;
    /**
     * Order-level fields, set only by the order constructor, apart from status and status_date,
     * which the status-entry constructor also sets.
     */
    String otp, user_id, status, status_date, mobile, delivery_charge, address, total, final_total, tax_amount, wallet_balance,
            promo_code, promo_discount, discount_rupees, user_name;
    /**
     * statusList holds two-field status entries and itemsList holds item objects; both are stored
     * as given, not copied.
     */
    ArrayList<OrderTracker> statusList, itemsList;

    /**
     * Status entry: every field but status and status_date stays null.
     */
    public OrderTracker(String status, String status_date) {
        this.status = status;
        this.status_date = status_date;
    }

    /**
     * Item: status, final_total and itemsList stay null, and the adapter reads an item only
     * through getName and getQuantity.
     */
    public OrderTracker(String id, String order_id, String product_variant_id, String quantity, String price, String discount,
                        String sub_total, String deliver_by, String name, String image, String measurement, String unit,
                        String payment_method, String active_status, String date_added, ArrayList<OrderTracker> statusList,
                        String return_status, String cancelable_status, String till_status, String discounted_price,
                        String tax_percentage) {
        this.id = id;
        this.order_id = order_id;
        this.product_variant_id = product_variant_id;
        this.quantity = quantity;
        this.price = price;
        this.discount = discount;
        this.sub_total = sub_total;
        this.deliver_by = deliver_by;
        this.name = name;
        this.image = image;
        this.measurement = measurement;
        this.unit = unit;
        this.payment_method = payment_method;
        this.active_status = active_status;
        this.date_added = date_added;
        this.statusList = statusList;
        this.return_status = return_status;
        this.cancelable_status = cancelable_status;
        this.till_status = till_status;
        this.discounted_price = discounted_price;
        this.tax_percentage = tax_percentage;
    }

    /**
     * Order: name and quantity stay null, and itemsList has to be non-null for the adapter, which
     * loops over it.
     */
    public OrderTracker(String otp, String user_id, String id, String date_added, String status, String status_date,
                        ArrayList<OrderTracker> statusList, String mobile, String delivery_charge, String payment_method,
                        String address, String total, String final_total, String tax_amount, String tax_percentage,
                        String wallet_balance, String promo_code, String promo_discount, String discount,
                        String discount_rupees, String user_name, ArrayList<OrderTracker> itemsList, String active_status) {
        this.otp = otp;
        this.user_id = user_id;
        this.id = id;
        this.date_added = date_added;
        this.status = status;
        this.status_date = status_date;
        this.statusList = statusList;
        this.mobile = mobile;
        this.delivery_charge = delivery_charge;
        this.payment_method = payment_method;
        this.address = address;
        this.total = total;
        this.final_total = final_total;
        this.tax_amount = tax_amount;
        this.tax_percentage = tax_percentage;
        this.wallet_balance = wallet_balance;
        this.promo_code = promo_code;
        this.promo_discount = promo_discount;
        this.discount = discount;
        this.discount_rupees = discount_rupees;
        this.user_name = user_name;
        this.itemsList = itemsList;
        this.active_status = active_status;
    }

    public String getId() {
        // An order's own id for an order, an item's own id for an item; an item's order id is kept
        // apart in order_id.
        return id;
    }

    public String getDate_added() {
        return date_added;
    }

    /** The order's current status: the last entry of its status history. */
    public String getStatus() {
        // Returns the status passed to a constructor as it is; for an item object it is null.
        return status;
    }

    public String getFinal_total() {
        // A string, passed as is into the order_total string resource.
        return final_total;
    }

    public ArrayList<OrderTracker> getItemsList() {
        // Null for status entries and items.
        return itemsList;
    }

    public String getName() {
        // Set only by the item constructor, so null for orders and status entries.
        return name;
    }

    public String getQuantity() {
        return quantity;
    }
}
