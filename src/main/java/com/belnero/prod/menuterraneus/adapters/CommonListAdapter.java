/*
 * Feeds a pinned-section list in which header rows show a title and item rows show a shopping
 * item's ingredient name and section with two buttons. The add button passes the item to
 * ServerManage and sends the changes for list_id. It then drops the row from the displayed list,
 * the search copy and the page's unfiltered rows before refreshing. The other button opens a dish
 * dialog for the item. A search runs CommonListFilter over the search copy, matching ingredient
 * names regardless of case or accents, and replaces the displayed rows with the matches.
 */
package com.belnero.prod.menuterraneus.adapters;

import android.content.Context;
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

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.holoeverywhere.widget.Toast;

/**
 * Rows of type CommonItem.SECTION are pinned section headers showing a title. All other rows wrap
 * a ShoppingItem, and CommonItem.ITEM is the only other type allowed.
 */
public class CommonListAdapter extends ArrayAdapter<CommonItem> implements PinnedSectionListView.PinnedSectionListAdapter{

	/**
	 * Search copy taken at construction; filtering reads only from it, so clearing the displayed
	 * rows never loses any.
	 */
	private List<CommonItem> items;
	private List<CommonItem> filtered;
	private final Context context;
	private CommonListFilter filter;
	private final AQuery listAq;
	private final String list_id;
	/**
	 * The same list object ArrayAdapter displays, so removing from it here changes the shown rows.
	 */
	private final List<CommonItem> objects;
	/**
	 * Page-wide rows passed in by the caller; only the add button touches them, removing entries
	 * for the added item.
	 */
	private final List<CommonItem> all_items;

	public CommonListAdapter(Context context, int resource, int textViewResourceId,
			List<CommonItem> objects, List<CommonItem> all_items, AQuery aq, String list_id) {
		super(context, resource, textViewResourceId, objects);
		this.filtered = objects;
		this.items = new ArrayList<CommonItem>();
		// A separate copy, so filter results that clear and refill objects leave it intact.
		this.items.addAll(objects);
		this.filter = new CommonListFilter();
		this.listAq = aq;
		this.context = context;
		this.list_id = list_id;
		this.objects = objects;
		this.all_items = all_items;

	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.common_row, parent, false);


			holder.add = (ImageView) convertView.findViewById(R.id.add);
			holder.next = (ImageView) convertView.findViewById(R.id.next);
			holder.item_name = (TextView) convertView.findViewById(R.id.item_name);
			holder.section = (TextView) convertView.findViewById(R.id.section);
			holder.divider = convertView.findViewById(R.id.divider);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final CommonItem item = getItem(position);
		
		// Section rows always get a freshly inflated title row; the common_row view and holder
		// prepared above are not used for them.
		if(getItem(position).type == CommonItem.SECTION) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.setion_title_row, parent, false);
			TextView title = (TextView)convertView.findViewById(R.id.section_title);
			title.setText(item.getTitle());

		} else {
			// recycle points the shared AQuery at this row view, so the text calls below target
			// the reused row.
			AQuery aq = listAq.recycle(convertView);
			aq.id(holder.item_name).text(item.getItem().getIngredient().getName());
			aq.id(holder.section).text(item.getItem().getIngredient().getSection());

			holder.add.setVisibility(View.VISIBLE);

			holder.add.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					moveToShopList(item.getItem());

					// Removes by the position captured when the row was bound. The notify call
					// rebinds every row, so later clicks see the updated positions. The row also
					// leaves the search copy and the page's unfiltered rows, so no filter brings it
					// back.
					items.remove(objects.remove(position));
					// Walks backwards so a removal does not shift the next entry past the check;
					// matching is by identity of the ShoppingItem, so every entry holding it goes.
					for (int i = all_items.size() - 1; i >= 0; i--) {
						if (all_items.get(i).getItem() == item.getItem()) {
							all_items.remove(i);
						}
					}
					notifyDataSetChanged();
					Toast.makeText(context, context.getString(R.string.common_added), Toast.LENGTH_SHORT).show();
				}
			});

			holder.next.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DishesDialog dialog = new DishesDialog(context);
					dialog.dishesDialog(item.getItem(), true, list_id);
				}
			});

			
			// Hides the divider above a section header. E.g. rows SECTION, a, b, SECTION, c: b at
			// 2 is followed by a header, so its divider is invisible; c at 4 is last, the bound
			// check fails and it stays visible.
			if(position < objects.size() -1 && getItem(position+1).type == CommonItem.SECTION) {
				holder.divider.setVisibility(View.INVISIBLE);
			} else {
				holder.divider.setVisibility(View.VISIBLE);
			}
			
		}
		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new CommonListFilter();
		}
		return filter;
	}
	
	@Override
	public int getViewTypeCount(){
	    // The list recycles views per type, so getItemViewType must only return ITEM or SECTION.
	    return 2;
	}
	
	@Override
	public int getItemViewType(int position){
	   return getItem(position).type;
	}
	
	@Override
	public boolean isItemViewTypePinned(int viewType) {
		return viewType == CommonItem.SECTION;
	}

	private class CommonListFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			constraint = constraint.toString().toLowerCase();
			FilterResults result = new FilterResults();
			// An empty search restores the whole search copy, headers included; any other search
			// yields item rows only, since section rows have no item and are skipped.
			if (constraint != null && constraint.toString().length() > 0) {
				ArrayList<CommonItem> filt = new ArrayList<CommonItem>();
				ArrayList<CommonItem> lItems = new ArrayList<CommonItem>();
				synchronized (this) {
					lItems.addAll(items);
				}
				for (int i = 0, l = lItems.size(); i < l; i++) {
					CommonItem o = lItems.get(i);
					
					if(o.getItem() != null) {
						// NFD splits an accented letter into base letter and combining mark, and
						// stripping non-ASCII drops the mark. E.g. Jamón Serrano becomes jamon
						// serrano, so both jamon and jamón match it.
						Pattern pattern = Pattern.compile("\\P{ASCII}"); // deal with accents
						constraint = Normalizer.normalize(constraint.toString(), Normalizer.Form.NFD);
						String aux = pattern.matcher(constraint).replaceAll("");

						String name = o.getItem().getIngredient().getName().toLowerCase();
						name = Normalizer.normalize(name, Normalizer.Form.NFD);

						if(pattern.matcher(name).replaceAll("").contains(aux))  
							filt.add(o);
					}

				}
				result.count = filt.size();
				result.values = filt;
			} else {
				synchronized (this) {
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
			// results.values is the search copy or a new match list, never the backing list, so
			// clear empties only what is shown before the results are copied back in.
			filtered = (ArrayList<CommonItem>) results.values;
			notifyDataSetChanged();
			clear();
			for (int i = 0, l = filtered.size(); i < l; i++)
				add(filtered.get(i));
			notifyDataSetInvalidated();

		}

	}
	class ViewHolder {
		ImageView add, next;
		TextView item_name, section;
		View divider;
	}
	
	/**
	 * Hands the item to a new ServerManage, then sends the pending changes for this adapter's
	 * list_id straight away.
	 */
	private void moveToShopList(ShoppingItem item){
		ServerManage server = new ServerManage(context);
		server.addUpdateItem(item, false, false, true, null);
		server.sendChanges(list_id);
	}


}
