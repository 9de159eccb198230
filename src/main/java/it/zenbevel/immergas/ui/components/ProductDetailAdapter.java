/*
 * Shows the additional-info entries of an ImgDoc, one row each, with product code, serial, a model
 * description in the device language, and table. A null list gives zero rows.
 */
package it.zenbevel.immergas.ui.components;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.zenbevel.immergas.R;
import it.zenbevel.immergas.model.ImgDoc;

import java.util.List;
import java.util.Locale;

public class ProductDetailAdapter extends RecyclerView.Adapter<ProductDetailAdapter.ProductDetailViewHolder> {

    /**
     * The list is kept by reference. A null list is allowed, and getItemCount reports 0 for it.
     */
    private List<ImgDoc.AdditionalInfo> additionalInfoList;
    private Context context;

    public ProductDetailAdapter(List<ImgDoc.AdditionalInfo> additionalInfoList, Context context) {
        this.additionalInfoList = additionalInfoList;
        this.context = context;
    }


    public class ProductDetailViewHolder extends RecyclerView.ViewHolder {

        private TextView codeNumber;
        private TextView serialNumber;
        private TextView description;
        private TextView table;

        public ProductDetailViewHolder(View itemView) {
            super(itemView);

            codeNumber = (TextView) itemView.findViewById(R.id.textView_code);
            description = (TextView) itemView.findViewById(R.id.textView_description);
            serialNumber = (TextView) itemView.findViewById(R.id.textView_serial);
            table = (TextView) itemView.findViewById(R.id.textView_table);
        }

    }

    @Override
    public ProductDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated with the context given at construction, not the parent's context.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.product_detail_single_row, parent, false);
        return new ProductDetailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProductDetailViewHolder holder, int position) {
        // This guard also covers a null list, though getItemCount already returns 0 in that case.
        if (additionalInfoList != null && additionalInfoList.size() > 0) {
            ImgDoc.AdditionalInfo additionalInfo = additionalInfoList.get(position);
            // A null entry leaves the recycled holder showing whatever text it last had.
            if (additionalInfo != null) {
                holder.codeNumber.setText(additionalInfo.prod);
                holder.serialNumber.setText(additionalInfo.mat);
                // Devices set to Italian get modIta and every other language gets modIng.
                if (Locale.getDefault().getLanguage().equals(Locale.ITALY.getLanguage())) {
                    holder.description.setText(additionalInfo.modIta);
                } else {
                    holder.description.setText(additionalInfo.modIng);
                }
                holder.table.setText(additionalInfo.table);

            }
        }
    }

    @Override
    public int getItemCount() {
        return (additionalInfoList != null) ? additionalInfoList.size() : 0;
    }

}
