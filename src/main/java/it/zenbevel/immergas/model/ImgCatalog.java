/*
 * Catalog item stored through Sugar ORM, unique by code, with a currency, two description strings
 * and two float list prices; the strings start empty and the prices start at zero.
 */
package it.zenbevel.immergas.model;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.orm.dsl.Unique;

public class ImgCatalog extends SugarRecord {

    @Unique
    @Expose
    public String code="";

    @Expose
    public String cur="";

    @Expose
    public String ita="";

    @Expose
    public String exp="";

    @Expose
    public float listita=0;

    @Expose
    public float listexp=0;

}
