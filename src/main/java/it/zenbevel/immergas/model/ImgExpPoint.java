/*
 * Item placed on a document page, stored through Sugar ORM. Its exposed fields come from JSON,
 * with the keys othercode, table and itemposition renamed. Its local fields tie the item to a
 * document code and a page, a pixel rectangle, and the image size and dpi.
 */
package it.zenbevel.immergas.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

public class ImgExpPoint extends SugarRecord {

    @Expose
    public String code;

    @Expose
    @SerializedName("othercode")
    public String otherCode;

    @Expose
    public String sn;

    @Expose
    public int qty;

    @Expose
    public String ita;

    @Expose
    public String eng;

    @Expose
    public String udm;

    @Expose
    public String type;

    @Expose
    @SerializedName("table")
    public String tableCode;

    @Expose
    @SerializedName(value = "itemposition")
    public String itemPosition;

    public String imgDocCode;
    public float imageDpHeight;
    public float imageDpWidth;
    public int imgDpi;
    public int page;
    public int xTopLeft;
    public int xBottomRight;
    public int yTopLeft;
    public int yBottomRight;

}
