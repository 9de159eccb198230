/*
 * Shows the cart as a RecyclerView list whose adapter position 0 is a header row built from the
 * same row layout, so every item row sits one position below its index in mObjects. Item rows show
 * the code, a description in Italian or English depending on the device language, unit price,
 * quantity and line total. Tapping the quantity opens a CartQtyFragment dialog and tapping delete
 * asks for confirmation; both write the change to the ImgCart records through SugarRecord and
 * refresh the list. animateTo brings mObjects in line with a new list through remove, add and move
 * passes, so each change gets its own animation.
 */
package it.zenbevel.immergas.ui.components;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.orm.SugarRecord;

import it.zenbevel.immergas.R;
import it.zenbevel.immergas.core.Service;
import it.zenbevel.immergas.core.Utility;
import it.zenbevel.immergas.model.ImgCart;
import it.zenbevel.immergas.ui.fragments.CartQtyFragment;
import it.zenbevel.immergas.ui.fragments.TabCartFragment;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CartAdapter extends HeaderRecyclerViewAdapter{

    /**
     * Holder for both header and item rows; its click listeners map adapter positions back to
     * mObjects indexes.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

    	protected TextView code;
        protected TextView descr;
        protected TextView price;
		protected TextView qty;
		protected TextView totale;
		protected Button button;
		protected LinearLayout rowContainer;

        public ViewHolder(View v) {

            super(v);

			code = (TextView) v.findViewById(R.id.tvcode);
			descr = (TextView) v.findViewById(R.id.tvdescr);
			price = (TextView) v.findViewById(R.id.tvprice);
            qty = (TextView) v.findViewById(R.id.tvqty);
			qty.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The header shares this row layout and its listeners, so its clicks are
					// ignored, as are those on a row being removed. Other positions are shifted by
					// one to index mObjects.
					if (getAdapterPosition() == RecyclerView.NO_POSITION || useHeader() && getAdapterPosition() == 0)
						return;

					int pos = useHeader() ? getAdapterPosition()-1 : getAdapterPosition();
					showQtyCartDialog(pos);
				}
			});
            totale= (TextView) v.findViewById(R.id.tvtotale);
			button = (Button) v.findViewById(R.id.buttdelete);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (getAdapterPosition() == RecyclerView.NO_POSITION || useHeader() && getAdapterPosition() == 0)
						return;

					int pos = useHeader() ? getAdapterPosition()-1 : getAdapterPosition();
					deleteCartItem(pos);
				}
			});

			rowContainer = (LinearLayout) v.findViewById(R.id.cartDataRow_container);

			// Takes the row container's layout width from the row XML; while the stored value is
			// zero or negative, each new holder reads it again.
			if (initialRecyclerViewWidth <= 0)
				initialRecyclerViewWidth = rowContainer.getLayoutParams().width;
        }
    }

    private final int rowLayout = R.layout.cart_data_row;

    /**
     * Owning tab fragment, told to refresh after an item is removed; may be null.
     */
    private TabCartFragment fragment;
    private FragmentActivity activity;
    private Context context;
    /**
     * The list passed to the constructor, held by reference and not copied, so the caller sees
     * every change made here.
     */
    private final List<ImgCart> mObjects;
    /**
     * Default-locale number format used for quantities, so 1200 shows as 1,200 in English and
     * 1.200 in Italian.
     */
    private NumberFormat format = NumberFormat.getNumberInstance();
	/**
	 * Row width from the layout; adaptRowToScreenSize compares it with the screen width.
	 */
	private int initialRecyclerViewWidth;

	public void add(ImgCart item) {
		mObjects.add(item);
		notifyDataSetChanged();
	}

	public void add(ArrayList<ImgCart> items) {
		mObjects.addAll(items);
		notifyDataSetChanged();
	}

	/**
	 * Matches by substring and returns the first hit in list order, so searching "12" also finds
	 * code "A123"; returns null when nothing matches.
	 */
	public ImgCart getItemWithCode(String code) {
		for (ImgCart cart: mObjects)
			if (cart.code.contains(code))
				return cart;

		return null;
	}

	public void update(ImgCart cart) {
		int position = getPosition(cart);
		mObjects.set(position, cart);
		// Adapter positions are one more than list indexes because of the header.
		notifyItemRangeChanged(useHeader() ? position+1 : position, 1);
	}

	public int getPosition(ImgCart data) {
		return mObjects.indexOf(data);
	}

	public void insert(ImgCart data, int index) {
		mObjects.add(index, data);
		notifyItemInserted(useHeader() ? index+1 : index);
	}

	public void remove(ImgCart data) {
		int position = getPosition(data);
		mObjects.remove(data);
		notifyItemRemoved(position+1);
	}

	public ImgCart removeItem(int position) {
		final ImgCart model = mObjects.remove(position);
		notifyItemRemoved(useHeader() ? position+1 : position);

		// Lets the tab fragment refresh its own views after a row is gone.
		if (fragment != null)
			fragment.updateUI();

		return model;
	}

	public void addItem(int position, ImgCart model) {
		mObjects.add(position, model);
		notifyItemInserted(useHeader() ? position+1 : position);
	}

	public void moveItem(int fromPosition, int toPosition) {
		final ImgCart model = mObjects.remove(fromPosition);
		mObjects.add(toPosition, model);
		notifyItemMoved(useHeader() ? fromPosition+1 : fromPosition, useHeader() ? toPosition+1 : toPosition);
	}

	public ImgCart getItem(int position) {
		// Takes an adapter position and turns it into a list index; position 0 is the header.
		return mObjects.get(useHeader() ? position-1 : position);
	}

	public void clear() {
		final int size = mObjects.size();
		mObjects.clear();
		// The header row stays.
		notifyItemRangeRemoved(useHeader() ? 1 : 0, size);
	}

    /**
     * The cast requires a FragmentActivity, which supplies the strings, colors and fragment
     * manager used by the dialogs.
     */
    public CartAdapter(Activity activity, List<ImgCart> items, Context context, TabCartFragment fragment) {

        this.mObjects = items;
        this.activity = (FragmentActivity) activity;
        this.context = context;
        this.fragment = fragment;
    }

	@Override
	public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
		// The header reuses the item row layout; onBindHeaderView restyles it.
		View view = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
		return new ViewHolder(view);
	}

	private void adaptRowToScreenSize(ViewHolder holder) {
		// Screen width comes from the window manager of the Service context, not from the parent
		// view.
		Context context = Service.getInstance().getContext();
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;

		RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)holder.rowContainer.getLayoutParams();
		// Example: with a layout width of 1200 px, a 1080 px wide screen gets the
		// documents_rowWidth dimension, while a 1440 px screen gets a 1440 px row.
		if ( screenWidth < initialRecyclerViewWidth)
			params.width = (int)context.getResources().getDimension(R.dimen.documents_rowWidth);
		else
			params.width = screenWidth;

		holder.rowContainer.setLayoutParams(params);
	}

	@Override
	public void onBindHeaderView(RecyclerView.ViewHolder holder, int position) {

		ViewHolder h = (ViewHolder)holder;

		adaptRowToScreenSize(h);

		int colorId = ContextCompat.getColor(this.activity, R.color.list_header_bkg);
		h.rowContainer.setBackgroundColor(colorId);
		h.code.setText(activity.getString(R.string.cart_list_head_code));
		h.code.setTypeface(null, Typeface.BOLD);
		h.descr.setText(activity.getString(R.string.cart_list_head_descr));
		h.descr.setTypeface(null, Typeface.BOLD);
		h.price.setText(activity.getString(R.string.cart_list_head_price));
		h.price.setTypeface(null, Typeface.BOLD);
		h.qty.setText(activity.getString(R.string.cart_list_head_qta));
		h.qty.setTypeface(null, Typeface.BOLD);
		h.totale.setText(activity.getString(R.string.cart_list_head_totale));
		h.totale.setTypeface(null, Typeface.BOLD);
		// The header has nothing to delete; INVISIBLE keeps the button's space so the columns line
		// up with the item rows.
		h.button.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onBindFooterView(RecyclerView.ViewHolder holder, int position) {
		ViewHolder h = (ViewHolder)holder;

		adaptRowToScreenSize(h);
	}

	@Override
	public RecyclerView.ViewHolder onCreateBasicItemViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup viewGroup, int index) {
		// No footer holder is created; useFooter returns false.
		return null;
	}

    @Override
    public void onBindBasicItemView(RecyclerView.ViewHolder holder, int position) {

		ViewHolder h = (ViewHolder)holder;

		adaptRowToScreenSize(h);

        // The position is used directly as an index into mObjects, with no header shift as in
        // getItem.
        ImgCart item = mObjects.get(position);

		// Background and typeface are set on every bind so a reused row view keeps no header
		// styling.
		h.rowContainer.setBackgroundColor(Color.TRANSPARENT);
        h.code.setText(item.code);
		h.code.setTypeface(null, Typeface.NORMAL);

		String descr = null;
		Locale locale = Locale.getDefault();
        // Only the Italian language gets descrIta; every other language falls back to descrEng.
        switch (locale.getLanguage()) {
            case "it":
                descr = item.descrIta;
                break;
            default:
                descr = item.descrEng;
                break;
        }

        h.descr.setText(descr);
		h.descr.setTypeface(null, Typeface.NORMAL);
        h.price.setText(item.currency + " " + Utility.getMoneyValue(item.price));
		h.price.setTypeface(null, Typeface.NORMAL);
        h.qty.setText(format.format(item.qty));
		h.qty.setTypeface(null, Typeface.NORMAL);
		// The link color marks the quantity as tappable for the quantity dialog.
		h.qty.setTextColor(ContextCompat.getColor(this.context, R.color.clickable_links));
        // The line total is quantity times unit price, e.g. qty 3 at price 12.5 gives 37.5 before
        // Utility.getMoneyValue formats it.
        h.totale.setText(item.currency + " " + Utility.getMoneyValue(item.qty * item.price));
		h.totale.setTypeface(null, Typeface.NORMAL);
		h.button.setVisibility(View.VISIBLE);
		h.button.setTextColor(this.activity.getResources().getColor(R.color.white));
    }

    @Override
    public int getBasicItemCount() {
        // A null list counts as empty.
        return mObjects != null ? mObjects.size() : 0;
    }

    @Override
    public int getBasicItemType(int position) {
        return position;
    }

    @Override
    public boolean useHeader() {
        return true;
    }

    @Override
    public boolean useFooter() {
        return false;
    }

	/**
	 * Removals run first so later passes see no stale items, then additions so every wanted item
	 * exists before moves place it. Example: current [A, B, C] and new [C, A] remove B, add
	 * nothing, then move A from index 0 to 1, giving [C, A].
	 */
	public void animateTo(List<ImgCart> items) {
		applyAndAnimateRemovals(items);
		applyAndAnimateAdditions(items);
		applyAndAnimateMovedItems(items);
	}

	private void applyAndAnimateRemovals(List<ImgCart> newModels) {
		// Walks from the end so removing index i does not shift the indexes still to be visited.
		for (int i = mObjects.size() - 1; i >= 0; i--) {
			final ImgCart model = mObjects.get(i);
			if (!newModels.contains(model)) {
				removeItem(i);
			}
		}
	}

	private void applyAndAnimateAdditions(List<ImgCart> newModels) {
		for (int i = 0, count = newModels.size(); i < count; i++) {
			final ImgCart model = newModels.get(i);
			// contains uses equals, so an item equal to one already shown is not added again.
			if (!mObjects.contains(model)) {
				addItem(i, model);
			}
		}
	}

	private void applyAndAnimateMovedItems(List<ImgCart> newModels) {
		// Each model found at a different index is moved to its index in the new list; models
		// absent from mObjects are skipped.
		for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
			final ImgCart model = newModels.get(toPosition);
			final int fromPosition = mObjects.indexOf(model);
			if (fromPosition >= 0 && fromPosition != toPosition) {
				moveItem(fromPosition, toPosition);
			}
		}
	}
	private void showQtyCartDialog(final int pos){

		// Looks up the framework fragment manager by tag, so a second tap while the dialog is open
		// does not open another.
		Fragment frag = activity.getFragmentManager().findFragmentByTag("qtycartFragment");
		if (frag == null){
			int qty = mObjects.get(pos).qty;
			CartQtyFragment.OnCartQty onCartQty = new CartQtyFragment.OnCartQty() {
				@Override
				public void onCartQtyChanged(int qty) {


					// pos was fixed when the dialog opened, so the new quantity goes to the item
					// at that index when the user confirms.
					mObjects.get(pos).qty = qty;
					// The new quantity is stored before the redraw, so the saved cart matches the
					// list.
					SugarRecord.update(mObjects.get(pos));
					notifyDataSetChanged();
				}
			};
			CartQtyFragment fr = CartQtyFragment.newInstance(qty, onCartQty);
			fr.show(this.activity.getFragmentManager(), "qtycartFragment");
		}
	}

	private void deleteCartItem(final int pos) {
		ImgCart item = mObjects.get(pos);
		Locale locale = Locale.getDefault();
		String descr = null;
		// Uses the same language choice as onBindBasicItemView.
		if (locale.getLanguage().equals(Locale.ITALIAN.getLanguage()))
			descr = item.descrIta;
		else
			descr = item.descrEng;

		SweetAlertDialog dlg = new SweetAlertDialog(this.activity, SweetAlertDialog.NORMAL_TYPE);
		dlg.setTitleText(this.activity.getString(R.string.cart_ask_delete_item_title));
		// The item description fills the format string of the confirmation message.
		dlg.setContentText(String.format(this.activity.getString(R.string.cart_ask_delete_item_descr), descr));
		dlg.setCancelText(this.activity.getString(R.string.annulla));
		dlg.setConfirmText(this.activity.getString(android.R.string.ok));
		dlg.showCancelButton(true);
		dlg.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				// removeItem drops the row and notifies the fragment; the record it returns is
				// then deleted from storage.
				SugarRecord.delete(removeItem(pos));
				sweetAlertDialog.dismissWithAnimation();
			}
		});
		dlg.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(SweetAlertDialog sweetAlertDialog) {
				sweetAlertDialog.cancel();
			}
		});
		dlg.show();

	}
}
