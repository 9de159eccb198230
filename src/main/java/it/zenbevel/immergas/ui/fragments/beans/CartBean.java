/*
 * Holds an order as an order code, a customer reference and a list of item code and quantity
 * pairs, saved and restored through the base bean's JSON helpers.
 */
package it.zenbevel.immergas.ui.fragments.beans;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class CartBean extends BaseFragBean {
        @Expose
        public String ordercode;

        @Expose
        public String refcustomerorder;

        @Expose
        public ArrayList<CartItem> items;

    public static class CartItem {
        @Expose
        public String itemcode;

        @Expose
        public int quantity;

        public CartItem(String itemcode, int quantity) {
            this.itemcode = itemcode;
            this.quantity = quantity;
        }
    }

    /**
     * Empty defaults keep a new cart's strings and list non-null.
     */
    public CartBean()
        {
        this.ordercode = "";
        this.refcustomerorder = "";
        this.items = new ArrayList();
        }
    }
