/*
 * Shows one row per exposure point, pairing each ImgExpPoint with the ImgCatalog at the same index
 * in a second list. Each row shows the code, serial, a description in the device language, the
 * price from the list chosen by the login country, and the quantity. Tapping the quantity opens
 * CartQtyFragment and writes the chosen value back into that item. Tapping order either adds one
 * to the matching ImgCart record or saves a new one through Sugar ORM, then notifies the parent
 * fragment's listener and dismisses the parent. The mutation methods change only the item list and
 * fire the matching RecyclerView notification.
 */
package it.zenbevel.immergas.ui.components;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.orm.SugarRecord;

import it.zenbevel.immergas.R;
import it.zenbevel.immergas.core.Utility;
import it.zenbevel.immergas.model.ImgCart;
import it.zenbevel.immergas.model.ImgCatalog;
import it.zenbevel.immergas.model.ImgExpPoint;
import it.zenbevel.immergas.ui.fragments.CartQtyFragment;
import it.zenbevel.immergas.ui.fragments.ExpDetailFragment;
import it.zenbevel.immergas.ui.fragments.beans.LoginBean;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Implementation of a RecyclerView.Adapter used in {@link ExpDetailFragment}
 */
public class ExpPointAdapter extends RecyclerView.Adapter<ExpPointAdapter.ViewHolder> {

    private static final String TAG = ExpPointAdapter.class.getSimpleName();
    private final int rowLayout = R.layout.exp_detail_row;
    /**
     * Context, activity and parent fragment are held through WeakReference, so the adapter does
     * not keep them alive. Each get() returns null once its referent is collected.
     */
    private WeakReference<Context> ctx;
    private WeakReference<Activity> act;
    private WeakReference<ExpDetailFragment> dialogParent;
    /**
     * The list is stored as passed, not copied, so add, insert, remove and clear also change the
     * caller's list.
     */
    private List<ImgExpPoint> mObjects;
    /**
     * This list is read by the same index as mObjects, in both binding and the order click, so
     * both lists must stay aligned and equally long.
     */
    private List<ImgCatalog> imgCatalogs;
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    private NumberFormat numberFormat = NumberFormat.getNumberInstance();
    /**
     * The country of this bean picks the price list. When it is null, no price is written.
     */
    private LoginBean loginBean;
    /**
     * This view is handed to Utility.getDefaultMessageDialog each time a data or price error is
     * shown.
     */
    private View llContainer;

    public ExpPointAdapter(final Context context, final Activity act, final ExpDetailFragment dialogParent, final List<ImgExpPoint> objects,final List<ImgCatalog> catalogs, LoginBean loginBean, final View llContainer){
        mObjects = objects;
        imgCatalogs=catalogs;
        this.loginBean=loginBean;
        this.llContainer = llContainer;
        this.ctx = new WeakReference<>(context);
        this.act = new WeakReference<>(act);
        this.dialogParent=new WeakReference<>(dialogParent);
        numberFormat.setMinimumFractionDigits(2);
    }

    /**
     * The new item is last, so its index is the new size minus one: a list of 3 grows to 4 and
     * notifies index 3.
     */
    public void add(final ImgExpPoint object){
        mObjects.add(object);
        notifyItemInserted(getItemCount() -1);
    }

    /**
     * A bulk append refreshes the whole list rather than notifying a range.
     */
    public void add(final ArrayList<ImgExpPoint> objects){
        mObjects.addAll(objects);
        notifyDataSetChanged();
    }

    public void sort(Comparator<? super ImgExpPoint> comparator){
    }

    public void clear(){
        // The size must be read before clearing, because getItemCount returns 0 afterwards. Five
        // items notify the removal of range 0 to 5.
        final int size = getItemCount();
        mObjects.clear();
        notifyItemRangeRemoved(0, size);
    }

    @Override
    public int getItemCount(){
        return mObjects.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever items shift and gives no stable
        // identity.
        return position;
    }

    public ImgExpPoint getItem(int index) {
        return mObjects.get(index);
    }

    public int getPosition(ImgExpPoint object){
        // The item is found with equals. An object not in the list yields -1.
        return mObjects.indexOf(object);
    }

    public void insert(final ImgExpPoint object, final int index){
        mObjects.add(index, object);
        notifyItemInserted(index);
    }

    public void remove(final ImgExpPoint object){
        // The position must be taken before removal, since indexOf no longer finds the object
        // afterwards.
        final int pos = getPosition(object);
        mObjects.remove(object);
        notifyItemRemoved(pos);
    }

    public void update(final ImgExpPoint object){
        // The item is replaced at the index of an equal element. An object that is not present
        // gives -1, and set then throws IndexOutOfBoundsException.
        final int pos = getPosition(object);
        mObjects.set(pos, object);
        notifyItemChanged(pos);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        // The row is inflated against the parent for its layout params but not attached;
        // RecyclerView attaches it itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position){

        final ImgExpPoint expItem = mObjects.get(position);
        final ImgCatalog catalog=imgCatalogs.get(position);
        holder.textViewCode.setText(expItem.code);
        // A dash is the default description. It is replaced only when the catalog supplies a
        // non-empty text in the device language.
        holder.textViewDescription.setText("-");
        holder.textViewSerial.setText(expItem.sn);

        if(expItem!=null) {

            // Without a catalog entry, the row shows an error dialog, a dash price and quantity 0,
            // and returns before the quantity is recoloured.
            if(catalog == null) {
                Utility.getDefaultMessageDialog(ctx.get(), llContainer, ctx.get().getString(R.string.exp_product_data_error) ).show();
                holder.textViewPrice.setText("-");
                holder.textViewQuantity.setText("0");
                return;
            }

            String cur;

            // "EURO" in any case maps to the euro sign, as in the cart. Any other value shows a
            // dollar sign.
            if(catalog.cur.equalsIgnoreCase("EURO"))
                cur="€";
            else
                cur="$";

            // If the login bean is null, or its country is empty, the price view is not written
            // during this binding.
            if(loginBean!=null) {

                String country=loginBean.country;

                // Country "ita" uses listita, formatted with the Italian locale. Any other
                // non-empty country uses listexp with Locale.ROOT, so a EURO item for "ita" shows
                // "€ " followed by the money value.
                if(!TextUtils.isEmpty(country)) {
                    //price list depends on the user's country
                    if (country.equals("ita")) {
                        holder.textViewPrice.setText(String.format(Locale.ITALY,"%s %s", cur, Utility.getMoneyValue(catalog.listita)));
                    } else {
                        holder.textViewPrice.setText(String.format(Locale.ROOT,"%s %s", cur, Utility.getMoneyValue(catalog.listexp)));
                    }
                }else{
                    Log.e(TAG, "Country not valid");
                }
            }

            String description;

            // The description follows the device language, not the login country: Italian devices
            // get catalog.ita and all others catalog.exp.
            if (Locale.getDefault().getLanguage().equals(Locale.ITALY.getLanguage())) {
                description=catalog.ita;
            } else {
                description=catalog.exp;
            }

            if (!TextUtils.isEmpty(description)) {
                holder.textViewDescription.setText(description);
            } else {
                holder.textViewDescription.setText("-");
            }

        }

        holder.textViewQuantity.setText(String.valueOf(expItem.qty));

        // The quantity is drawn in the link colour because tapping it opens the quantity editor.
        holder.textViewQuantity.setTextColor(ContextCompat.getColor(ctx.get(),R.color.clickable_links));
    }

    /**
     * The holder is a non-static inner class, so its listeners read the adapter's lists and call
     * its notify methods directly.
     */
    class ViewHolder extends RecyclerView.ViewHolder{

        protected TextView textViewCode;
        protected TextView textViewDescription;
        protected TextView textViewSerial;
        protected TextView textViewPrice;
        protected TextView textViewQuantity;
        protected TextView textViewOrder;

        public ViewHolder(final View itemView){
            super(itemView);

            textViewCode = (TextView) itemView.findViewById(R.id.textView_code);
            textViewDescription = (TextView) itemView.findViewById(R.id.textView_description);
            textViewSerial = (TextView) itemView.findViewById(R.id.textView_serial);
            textViewPrice = (TextView) itemView.findViewById(R.id.textView_price);
            textViewQuantity = (TextView) itemView.findViewById(R.id.textView_quantity);
            textViewOrder = (TextView) itemView.findViewById(R.id.textView_order);


            textViewQuantity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The position is read at click time, and the quantity callback writes back
                    // into that same index. A row being removed or laid out again has none.
                    final int pos=getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION)
                        return;

                    // The editor starts from the item's current quantity. Its callback stores the
                    // new value at the captured position and refreshes the whole list.
                    CartQtyFragment frag = CartQtyFragment.newInstance(mObjects.get(pos).qty, new CartQtyFragment.OnCartQty() {
                        @Override
                        public void onCartQtyChanged(int qty) {
                            mObjects.get(pos).qty = qty;
                            notifyDataSetChanged();
                        }
                    });

                    // The editor is shown through the activity's platform fragment manager under a
                    // fixed tag.
                    frag.show(act.get().getFragmentManager(), "newcartFragment");

                }
            });

            textViewOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                        return;
                    // The catalog entry and the item are both read by the current adapter
                    // position, keeping them paired as in binding.
                    final ImgCatalog catalog=imgCatalogs.get(getAdapterPosition());

                    final ImgExpPoint expItem = mObjects.get(getAdapterPosition());

                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(ctx.get(),SweetAlertDialog.NORMAL_TYPE);

                    sweetAlertDialog.setTitleText(ctx.get().getString(R.string.alert_order_title));
                    sweetAlertDialog.setContentText(ctx.get().getString(R.string.alert_order_content));
                    sweetAlertDialog.setConfirmText(ctx.get().getString(R.string.alert_order_positive));
                    sweetAlertDialog.setCancelText(ctx.get().getString(R.string.alert_order_negative));

                    if(catalog !=null) {

                        // The cart is looked up with a parameterised Sugar query on the item code.
                        // Only the first match is used.
                        List<ImgCart> cartElements = ImgCart.find(ImgCart.class, "code = ?", expItem.code);

                        if(cartElements!=null && cartElements.size()>0){

                            final ImgCart cart = cartElements.get(0);

                            // An existing cart line grows by exactly one, whatever quantity the
                            // row shows.
                            cart.qty+=1;

                            SugarRecord.update(cart);

                        }else{

                            // A new cart line starts with the row's quantity and a currency sign
                            // mapped as in binding.
                            ImgCart cart = new ImgCart();
                            cart.code=expItem.code;
                            cart.qty=expItem.qty;

                            if(catalog.cur.equalsIgnoreCase("EURO"))
                                cart.currency="€";
                            else
                                cart.currency="$";

                            if(loginBean!=null) {

                                String country=loginBean.country;

                                if(!TextUtils.isEmpty(country)) {
                                    //price list depends on the user's country
                                    if (country.equals("ita")) {
                                        cart.price=catalog.listita;
                                    } else {
                                        cart.price=catalog.listexp;
                                    }
                                }else{
                                    Log.e(TAG, "Country not valid");
                                }
                            }

                            // A price of zero or less stops here, before saving and before the
                            // parent is notified or dismissed.
                            if(cart.price <= 0){
                                Utility.getDefaultMessageDialog(ctx.get(), llContainer, ctx.get().getString(R.string.exp_product_snackbar_negative) ).show();
                                return;
                            }

                            // Both the Italian and the other-language descriptions are copied into
                            // the cart record.
                            cart.descrIta = catalog.ita;
                            cart.descrEng = catalog.exp;
                            SugarRecord.save(cart);
                        }

                        // Both the increment path and the successful save path end by telling the
                        // parent's listener and closing the parent.
                        dialogParent.get().getListener().OnItemSelected();
                        dialogParent.get().dismiss();

                    }else{
                        // With no catalog entry, nothing is written to the cart and the parent
                        // stays open.
                        Utility.getDefaultMessageDialog(ctx.get(), llContainer, ctx.get().getString(R.string.exp_product_data_error) ).show();
                    }
                }
            });
        }
    }
}
