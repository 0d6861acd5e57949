/*
 * Shows a shopping list as rows of ShoppingItem entries, plus section rows that
 * PinnedSectionListView can pin. Each item row shows its name, is struck through and greyed once
 * purchased, and offers delete (in edit mode) and a dishes dialog. Rows whose ingredient id is
 * "-1" are drawn as a highlighted special row without those actions. Deleting sends the change
 * through ServerManage, then removes the item from the shared ShoppingItems list, the adapter's
 * backing list and the unfiltered copy. ShoppingSectionFilter narrows rows by ingredient name and
 * tells ShoppingItems whether anything matched.
 */
package com.belnero.prod.menuterraneus.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.hb.views.PinnedSectionListView;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.objects.ShoppingItem;
import com.belnero.prod.menuterraneus.shoppinglist.CommonItem;
import com.belnero.prod.menuterraneus.shoppinglist.DishesDialog;
import com.belnero.prod.menuterraneus.shoppinglist.ServerManage;
import com.belnero.prod.menuterraneus.shoppinglist.ShoppingItems;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.holoeverywhere.app.AlertDialog;

/**
 * Row type CommonItem.SECTION is a section header and is pinned by PinnedSectionListView. Other
 * rows wrap a ShoppingItem.
 */
public class ShoppingSectionedListAdapter extends ArrayAdapter<CommonItem> implements
        PinnedSectionListView.PinnedSectionListAdapter {

	private final boolean edit;
	/**
	 * objects is the list ArrayAdapter displays and mutates; items is a copy that always holds the
	 * unfiltered rows the filter searches.
	 */
	private List<CommonItem> items, objects;
	private List<CommonItem> filtered;
	private final AQuery listAq;
	private ShoppingSectionFilter filter;
	private final ShoppingItems shoppingItems;
	private final Context context;
	private final String list_id;

	public ShoppingSectionedListAdapter(Context context, int layout, int textViewResourceId,
			List<CommonItem> objects, AQuery aq, String list_id, boolean edit,
			ShoppingItems shoppingItems) {
		super(context, layout, textViewResourceId, objects);

		this.filtered = objects;
		this.items = new ArrayList<CommonItem>();
		this.items.addAll(objects);
		this.filter = new ShoppingSectionFilter();
		this.listAq = aq;
		this.shoppingItems = shoppingItems;
		this.context = context;
		this.list_id = list_id;
		this.objects = objects;
		this.edit = edit;
	}

	public View getView(final int position, View convertView,
			ViewGroup parent) {

		ViewHolder holder = null;
		
		// The holder is built from the item layout. Because getItemViewType separates the two
		// types, a recycled view passed in for an item row is always an item row, and the holder
		// is only used in the item branch.
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater vi = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.shopping_no_purchased_row, parent, false);

			holder.delete = (ImageView) convertView.findViewById(R.id.delete);
			holder.next = (ImageView) convertView.findViewById(R.id.next);
			holder.item_name = (TextView) convertView.findViewById(R.id.item_name);
			holder.section = (TextView)convertView.findViewById(R.id.section);
			holder.divider = convertView.findViewById(R.id.divider);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (getItem(position).type == CommonItem.SECTION) {
			// Section rows are inflated fresh on every call, with an empty title and zero height,
			// so they take no visible space. The cast requires the layout's root to be a TextView.
			convertView = ((LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.setion_title_row, parent, false);
			((TextView) convertView.findViewById(R.id.section_title))
            .setText("");
			((TextView)convertView).setHeight(0);
        } else {
        	final ShoppingItem item = getItem(position).getItem();
        	AQuery aq = this.listAq.recycle(convertView);
        	
        	aq.id(holder.item_name).text(item.getIngredient().getName());
        	// The check_commons row is never struck through even when purchased.
        	if (item.getPurchased().equals("1") && !item.getIngredient().getName().equals(context.getString(R.string.check_commons))) {
        		holder.item_name.setTextColor(Color.parseColor("#7e7e7e"));
        		holder.item_name.setPaintFlags(holder.item_name.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
        		convertView.setBackgroundColor(Color.parseColor("#eeeeee"));
        		
        	} else {
        		// A recycled row may still carry the strike-through flag from an earlier purchased
        		// item, so it is cleared here.
        		if ((holder.item_name.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0) {
        			holder.item_name.setPaintFlags(holder.item_name.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
        			holder.item_name.setTextColor(Color.BLACK);
        		}
        		convertView.setBackgroundColor(Color.WHITE);
        	}
        	// Ingredient id "-1" marks a special row: no section label, orange background, white
        	// text, and no delete or next icon. Other rows get a 75 px section label, and their
        	// text colour is set again from the purchased state, replacing the colour chosen
        	// above.
        	if (!item.getIngredient().getId().equals("-1")) {
        		aq.id(holder.section).text(item.getIngredient().getSection());
        		holder.section.setHeight(75);
        		holder.item_name.setTextColor(Color.parseColor(item.getPurchased().equals("1") ? "#7e7e7e" : "#000000"));
        	} else {
        		aq.id(holder.section).text("");
        		holder.section.setHeight(0);
        		convertView.setBackgroundColor(Color.parseColor("#f8b820"));
        		holder.item_name.setTextColor(Color.parseColor("#ffffff"));
        	}
        	if (edit && !item.getIngredient().getId().equals("-1")) {
        		holder.delete.setVisibility(View.VISIBLE);
        		holder.delete.setOnClickListener(new View.OnClickListener() {
	        		public void onClick(View v) {
	                    deleteDialog(item, position);
	                }
	        	});
        	} else {
        		holder.delete.setVisibility(View.INVISIBLE);
        	}
        	if (item.getIngredient().getId().equals("-1")) {
        		holder.next.setVisibility(View.INVISIBLE);
        	} else {
        		holder.next.setVisibility(View.VISIBLE);
        	}
        	// The listener is attached even when the icon is INVISIBLE, since the special row only
        	// hides it.
        	holder.next.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			DishesDialog dialog = new DishesDialog(context);
        			dialog.dishesDialog(item, edit, list_id);
        		}
        	});
        }	
		return convertView;
	}
	
	/**
	 * On confirm, the change goes to the server and the item is removed from the purchased or
	 * no_purchased list by id. Then the row is removed from both objects and items.
	 */
	private void deleteDialog(final ShoppingItem item, final int position) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AboutDialog));
		
		builder.setTitle(context.getString(R.string.atention))
		.setMessage(context.getString(R.string.delete_item))
		.setCancelable(false)
				.setPositiveButton(context.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int id) {
								
								ServerManage server = new ServerManage(context);
								server.addUpdateItem(item, false, true, false,	null);	
								server.sendChanges(list_id);
								// Any purchased value other than "0" is treated as purchased.
								if (item.getPurchased().equals("0")) {
									shoppingItems.shopping_list.getNo_purchased().remove(searchNoPurchased(item.getId()));
								} else {
									shoppingItems.shopping_list.getPurchased().remove(searchPurchased(item.getId()));
								}
								// objects.remove returns the removed row, which is then removed
								// from items by equality so a later filter cannot bring it back.
								items.remove(objects.remove(position));
								notifyDataSetChanged();
							}
						})
				.setNegativeButton(context.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Linear scan by id. When no id matches it returns 0.
	 */
	private int searchNoPurchased(String id) {
		int i;
		for (i = 0; i < this.shoppingItems.shopping_list.getNo_purchased().size(); i++) {
			if (this.shoppingItems.shopping_list.getNo_purchased().get(i).getId().equals(id)) {
				return i;
			}
		}
		return 0;
	}

	private int searchPurchased(String id) {
		int i;
		for (i = 0; i < this.shoppingItems.shopping_list.getPurchased().size(); i++) {
			if (this.shoppingItems.shopping_list.getPurchased().get(i).getId().equals(id)) {
				return i;
			}
		}
		return 0;
	}

	public int getCount() {
		return objects.size();
	}

	public Filter getFilter() {
		if (filter == null)
			filter = new ShoppingSectionFilter();

		return filter;
	}

	/**
	 * getItemViewType returns the item's type, so each type must be ITEM or SECTION to stay below
	 * this count.
	 */
	@Override
	public int getViewTypeCount() {
	    return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).type;
	}

	@Override
	public boolean isItemViewTypePinned(int viewType) {
	    // Only section rows are pinned by PinnedSectionListView.
	    return viewType == CommonItem.SECTION;
	}

	private class ShoppingSectionFilter extends Filter {

		@SuppressWarnings("unchecked")
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			constraint = constraint.toString().toLowerCase();
			FilterResults result = new FilterResults();

			if (constraint != null && constraint.toString().length() > 0) {
				ArrayList<CommonItem> filt = new ArrayList<CommonItem>();
				ArrayList<CommonItem> lItems = new ArrayList<CommonItem>();

				synchronized (this) {
					lItems.addAll(items);
				}

				CharSequence aux;
				String ingredient;
				int l = lItems.size();
				for (int i = 0; i < l; i++) {
					CommonItem o = lItems.get(i);
					// Rows with no ShoppingItem are skipped, so a non-empty query never returns
					// section rows.
					if (o.getItem() != null) {
						//controlar los acentos y elñ
						Pattern pattern = Pattern.compile("\\P{ASCII}"); 
						// The query and each ingredient name are lowercased, NFD-normalised and
						// stripped of non-ASCII characters, so "Limón" matches "limon".
						aux = Normalizer.normalize(constraint.toString(),Normalizer.Form.NFD);
						aux = pattern.matcher(aux).replaceAll(""); 
						ingredient = o.getItem().getIngredient().getName().toLowerCase();
						ingredient = Normalizer.normalize(ingredient,Normalizer.Form.NFD);
						ingredient = pattern.matcher(ingredient).replaceAll(""); 
						if (ingredient.contains(aux))
							filt.add(o);
					}
				}
				result.count = filt.size();
				result.values = filt;
			} else {
				synchronized (this) {
					// An empty query returns the items copy itself.
					result.values = items;
					result.count = items.size();
				}
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Now we have to inform the adapter about the new list filtered
			filtered = (ArrayList<CommonItem>) results.values;
			notifyDataSetChanged();
			clear();
			int l = filtered.size();
			for (int i = 0; i < l; i++)
				add(filtered.get(i));
			notifyDataSetInvalidated();
			// ShoppingItems is told whether the filtered list is empty so it can show a no-results
			// state.
			if (filtered.size() == 0) {
				shoppingItems.noResults(true);
			} else {
				shoppingItems.noResults(false);
			}
		}
	}
	
	class ViewHolder {
        TextView item_name;
		ImageView next;
		ImageView delete;
		TextView section;
		View divider;
    }
}
