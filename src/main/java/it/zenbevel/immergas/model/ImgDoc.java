/*
 * Stores a document as a Sugar ORM record. The exposed fields carry the document's code, name, url
 * and data stamps. The local fields record which downloaded file kinds exist, where they are and
 * how many pages they have. getDataState compares the current data stamp with the one saved at
 * download to decide whether the document must be fetched or refreshed. resetDocumentFile clears
 * all local-file markers, after which hasDocumentFile is false. getAdditionalInfos lazily parses
 * an optional JSON file of code tables into AdditionalInfo objects and caches them on the
 * instance.
 */
package it.zenbevel.immergas.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Unique;

import it.zenbevel.immergas.core.Service;
import it.zenbevel.immergas.core.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImgDoc extends SugarRecord{

    /**
     * Values returned by getDataState.
     */
    public static final int STATE_DATA_TO_DOWNLOAD = 0;
    public static final int STATE_DATA_UPDATED = 1;
    public static final int STATE_DATA_TO_UPDATE = 2;

    @Unique
    public String documentID;

    @Expose
    public String code;

    @Expose
    public String name;

    @Expose
    public String url;


    /**
     * Copy of data taken at the last download; getDataState treats an empty value, as judged by
     * Utility.isStringEmpty, as never downloaded.
     */
    public String dataDownload = "";

    public boolean isExp = false;
    public boolean isSe = false;
    public boolean isSt = false;
    public boolean isPc = false;

    // c'è la possibilità che ci sia un file che contiene la tabella dei codici
    public boolean isAdditionalInfo = false;

    public String sePath = null;

    public String stPath = null;

    public String pcPath = null;

    public String additionalInfoFilePath = null;

    public long lastUpdate = 0;

    @Ignore
    private List<AdditionalInfo> additionalInfos;

    // contiene il numero di pagine del documento
    public int expNumberOfPages = 0;

   /**
    * Returns null when no file path is set. Otherwise, on the first call it reads the file through
    * the storage service, takes the "tables" JSON array and maps each element to AdditionalInfo
    * with Gson. The list is created before parsing, so a failure is printed and leaves a partly
    * filled or empty list, not null, and the file is not read again on later calls.
    */
   public List<AdditionalInfo> getAdditionalInfos(){
      if (additionalInfos == null && additionalInfoFilePath != null){

         this.additionalInfos = new ArrayList<>();
         try {
            String stringFromFile = Service.getInstance().getStorage().getStringFromFile(additionalInfoFilePath);
            JSONObject jsonObject = new JSONObject(stringFromFile);
            JSONArray tables = jsonObject.getJSONArray("tables");
            Gson gson = Utility.getGsonObject();

            for (int i = 0; i < tables.length(); i++){
               String str = tables.get(i).toString();
               AdditionalInfo additionalInfo = gson.fromJson(str, AdditionalInfo.class);
               additionalInfos.add(additionalInfo);
            }

         }catch (Exception e){
            e.printStackTrace();
         }

      }

      return this.additionalInfos;
   }

    @Expose
    public String data;

    @Expose
    public String mat;

    @Expose
    public String datap;

    /**
     * Example: data "A" with dataDownload "A" gives STATE_DATA_UPDATED, and with dataDownload "B"
     * it gives STATE_DATA_TO_UPDATE. data is the receiver of equals, so it must be non-null once
     * dataDownload is set.
     */
    public int getDataState(){

      if (Utility.isStringEmpty(this.dataDownload)){
         return ImgDoc.STATE_DATA_TO_DOWNLOAD;
      }else{
         if (this.data.equals(this.dataDownload)) return ImgDoc.STATE_DATA_UPDATED;
         else return ImgDoc.STATE_DATA_TO_UPDATE;
      }
   }

   /**
    * Only changes fields in memory; the record is not saved here, and the cached additionalInfos
    * list is left as it is.
    */
   public void resetDocumentFile(){

           this.dataDownload = null;

            this.isExp = false;
            this.isSe = false;
            this.isSt = false;
            this.isPc = false;
            this.isAdditionalInfo = false;

            this.sePath = null;

            this.stPath = null;

            this.pcPath = null;

            this.additionalInfoFilePath = null;

            // contiene il numero di pagine del documento
            this.expNumberOfPages = 0;

   }

   public boolean hasDocumentFile(){

      return isExp || isSe || isPc || isAdditionalInfo || isSt;
   }

   public String getDirectoryName() {
      return this.documentID;
   }

   /**
    * Non-static inner class for one element of the "tables" array; the JSON keys mod_ita and
    * mod_ing map to modIta and modIng.
    */
   public class AdditionalInfo{

      @Expose
      @SerializedName("mod_ita")
      public String modIta;

      @Expose
      @SerializedName("mod_ing")
      public String modIng;

      @Expose
      public String mat;

      @Expose
      public String table;

      @Expose
      public String prod;

   }
}
