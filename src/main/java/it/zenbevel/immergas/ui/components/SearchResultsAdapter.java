/*
 * Shows catalog search results as rows of code, description in the device language, and a price.
 * The price comes from the Italian or export list, chosen by the login country. A null result list
 * gives zero rows.
 */
package it.zenbevel.immergas.ui.components;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.zenbevel.immergas.R;
import it.zenbevel.immergas.core.Utility;
import it.zenbevel.immergas.model.ImgCatalog;
import it.zenbevel.immergas.ui.fragments.beans.LoginBean;

import java.util.List;
import java.util.Locale;

public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.ResultViewHolderContent> {

    private Context context;
    private List<ImgCatalog> searchResults;
    private LoginBean loginBean;
    private static final String TAG= SearchResultsAdapter.class.getSimpleName();


    public class ResultViewHolderContent extends RecyclerView.ViewHolder{

        private TextView textViewCode;
        private TextView textViewDescription;
        private TextView textViewPrice;

        public ResultViewHolderContent(View itemView) {
            super(itemView);
            textViewCode=(TextView)itemView.findViewById(R.id.textView_searchResultCode);
            textViewDescription=(TextView)itemView.findViewById(R.id.textView_searchResultDescription);
            textViewPrice=(TextView)itemView.findViewById(R.id.textView_searchResultPrice);
        }
    }

    /**
     * The result list is kept by reference, and a null list is allowed.
     */
    public SearchResultsAdapter(List<ImgCatalog> searchResults, Context context, LoginBean loginBean) {
        this.searchResults = searchResults;
        this.context = context;
        this.loginBean=loginBean;
    }
    @Override
    public ResultViewHolderContent onCreateViewHolder(final ViewGroup parent,final int viewType) {
        final View view= LayoutInflater.from(context)
                .inflate(R.layout.search_results_row,parent,false);
        return new ResultViewHolderContent(view);
    }

    @Override
    public void onBindViewHolder(final ResultViewHolderContent holder,final int position) {
        // An entry is read for every bound position, so the list must not contain nulls.
        final ImgCatalog item=searchResults.get(position);
        holder.textViewCode.setText(item.code);
        // The description language follows the device locale. Only Italian selects item.ita.
        if(Locale.getDefault().getLanguage().equals(Locale.ITALY.getLanguage())){
            //ita
            holder.textViewDescription.setText(item.ita);
        }else{
            //eng
            holder.textViewDescription.setText(item.exp);
        }

        String cur;

        // The match is case-sensitive here: only the exact "EURO" becomes the euro sign, and
        // "Euro" shows a dollar.
        if(item.cur.equals("EURO"))
            cur="€";
        else
            cur="$";

        // With a null login bean or an empty country, the price view is not written, so a recycled
        // row keeps its old text.
        if(loginBean!=null) {

            String country=loginBean.country;

            if(!TextUtils.isEmpty(country)) {
                //price list depends on the user's country
                if (country.equals("ita")) {
                    // Country "ita" uses listita with Italian formatting. Other countries use
                    // listexp with Locale.ROOT.
                    holder.textViewPrice.setText(String.format(Locale.ITALY,"%s %s", cur, Utility.getMoneyValue(item.listita)));
                } else {
                    holder.textViewPrice.setText(String.format(Locale.ROOT,"%s %s", cur, Utility.getMoneyValue(item.listexp)));
                }
            }else{
                Log.e(TAG, "Country not valid");
            }
        }
    }

    @Override
    public int getItemCount(){
        // A null list reports zero rows, so onBindViewHolder is never reached for it.
        return (searchResults!=null)?searchResults.size():0;
    }


}
