/*
 * Carries a result string and a list of items, each with an item code, quantity and error text.
 */
package it.zenbevel.immergas.ui.fragments.beans;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

/**
 * Unlike CartBean it does not extend BaseFragBean, so it has no save or restore helpers.
 */
public class CartResponseBean {
    @Expose
    public String result;

    @Expose
    public ArrayList<CartResponseItem> erritems;

    public static class CartResponseItem {
        @Expose
        public String itemcode;

        @Expose
        public int quantity;

        @Expose
        public String errtext;
    }

    public CartResponseBean()
        {
        this.result = "";
        this.erritems = new ArrayList();
        }

}
