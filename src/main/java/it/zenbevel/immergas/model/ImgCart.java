/*
 * Cart line stored through Sugar ORM, one row per unique item code, with descriptions in two
 * languages, a currency, a unit price and a quantity.
 */
package it.zenbevel.immergas.model;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Unique;

public class ImgCart extends SugarRecord {

    @Unique
    @Expose
    public String code;

    @Expose
    public String descrEng;

    @Expose
    public String descrIta;

    @Expose
    public String currency;

    @Expose
    public float price;

    @Expose
    public int qty;

    @Ignore
    public boolean toDelete;

}
