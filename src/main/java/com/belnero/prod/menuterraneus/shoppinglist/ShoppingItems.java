/*
 * Loads a shopping list as JSON and shows it as a sectioned list: unpurchased rows under one
 * header, purchased rows under a second, then one extra row with id "-1". The user can filter by
 * section, search by text, and tick items off. checkShoppingList starts each load, either through
 * an AQuery request whose callback is parseShoppingList or from the cached response when offline.
 * parseShoppingList fills shopping_list, and prepareItems, setListView and applyFilters turn it
 * into the items rows behind a fresh adapter. The click handler, the spinner, the search view and
 * the mode buttons all read the shared fields items, shopping_list, edit and category_selected.
 * newListDialog lets the user pick unpurchased items to carry into a new list through doNewList.
 */
package com.belnero.prod.menuterraneus.shoppinglist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.hb.views.PinnedSectionListView;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.adapters.ShoppingSectionedListAdapter;
import com.belnero.prod.menuterraneus.help.SubjectAdapter;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.belnero.prod.menuterraneus.objects.ShoppingIngredient;
import com.belnero.prod.menuterraneus.objects.ShoppingItem;
import com.belnero.prod.menuterraneus.objects.ShoppingListObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.Toast;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the search view's query listener, so typed text reaches onQueryTextChange.
 */
public class ShoppingItems extends SherlockFragment implements
		SearchView.OnQueryTextListener {

	private Helper helper;
	private Button edit_mode;
	private Button shop_mode;
	private Spinner sections;
	/**
	 * Replaced on every rebuild, so the search filter and the search-clearing code always act on
	 * the newest adapter.
	 */
	private ShoppingSectionedListAdapter adapter;
	/**
	 * Null until parseShoppingList gets JSON. When both its purchased and unpurchased lists are
	 * null, the page treats it as having no list at all.
	 */
	public ShoppingListObject shopping_list;
	private PinnedSectionListView shop_list;
	private RelativeLayout actions_layout;
	private AQuery aq;
	/**
	 * Rows currently given to the adapter, section headers included (their item is null). Click
	 * positions are looked up in this list.
	 */
	private ArrayList<CommonItem> items;
	/**
	 * Snapshot taken by prepareItems(), which checkCategories filters from.
	 */
	private ArrayList<CommonItem> all_items;
	private Menu menu;
	private SearchView searchView;
	/**
	 * True while the SearchView sits in the action bar; each tap on the SEARCH menu item flips it.
	 */
	private boolean search = false;
	/**
	 * True in edit mode and false in shop mode. It is passed to every adapter, and taps change an
	 * item's purchase state only when it is false.
	 */
	private boolean edit = true;
	/**
	 * Makes the spinner's first selection callback only clear this flag, without filtering.
	 */
	private boolean first = true;
	private LinearLayout rl;
	/**
	 * Menu id given to the search item that is added in code.
	 */
	private static final int SEARCH = 0;
	/**
	 * Set after a menu refresh so that parseShoppingList does not attach the click listener and
	 * spinner a second time.
	 */
	private boolean refresh = false;
	/**
	 * A new timer is created on each shop-mode tap; myRunnable cancels whichever one this field
	 * holds when it runs.
	 */
	private Timer myTimer;
	private boolean[] checked;
	/**
	 * Kept so that checkList and doNewList can reach the dialog's list view.
	 */
	private AlertDialog alert;
	/**
	 * Last spinner entry chosen, or null until the spinner reports one.
	 */
	private String category_selected;

	public static ShoppingItems newInstance() {
		return new ShoppingItems();
	}

	/**
	 * Returns null when there is no container. Otherwise it inflates the layout, wires the two
	 * mode buttons and starts the load; the list itself is filled later by parseShoppingList.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Called before the null check, so the fragment asks for an options menu even when it has
		// no view.
		setHasOptionsMenu(true);
		if (container == null) {
			return null;
		}

		// Helper and AQuery must exist before checkShoppingList, which uses both.
		helper = new Helper(getActivity());
		aq = new AQuery(getActivity());
		rl = (LinearLayout) inflater.inflate(R.layout.shopping_list, container,
				false);

		edit_mode = (Button) rl.findViewById(R.id.edit_mode);
		edit_mode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Edit mode shows the first menu item and shop mode hides it. setListView rebuilds
				// the adapter with the new edit flag and the chosen section.
				if (!edit) {
					edit = true;
					setListView();
					shop_mode.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.shopping_button_border));
					shop_mode.setTextColor(Color.parseColor("#7e7e7e"));
					edit_mode
							.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.shopping_green_button_border));
					edit_mode.setTextColor(Color.WHITE);
					menu.getItem(0).setVisible(true);
				}
			}
		});
		// Mirrors edit_mode: shop mode hides menu item 0 and rebuilds the rows so that taps toggle
		// purchase state.
		shop_mode = (Button) rl.findViewById(R.id.shop_mode);
		shop_mode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (edit) {
					edit = false;
					setListView();
					edit_mode.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.shopping_button_border));
					edit_mode.setTextColor(Color.parseColor("#7e7e7e"));
					shop_mode
							.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.shopping_green_button_border));
					shop_mode.setTextColor(Color.WHITE);
					menu.getItem(0).setVisible(false);
				}
			}
		});

		checkShoppingList();

		return rl;
	}
	
	/**
	 * Example: two unpurchased items (Dairy, Fruit) and one purchased item (Fruit), with "Fruit"
	 * chosen. all_items then has 6 rows; checkCategories keeps the 2 Fruit items;
	 * prepareItems(items) regroups them into header, unpurchased Fruit, header, purchased Fruit,
	 * which is 4 rows, so actions_layout is hidden.
	 */
	public void applyFilters(String section) {
		// all_items is rebuilt from shopping_list first, so a row deleted from the adapter stays
		// out.
		prepareItems();
		items = checkCategories(section);
		TextView no_dishes = (TextView) rl.findViewById(R.id.no_dishes);
		if(items.size() < all_items.size()) {
			// Hidden whenever the filter dropped rows or returned any.
			no_dishes.setVisibility(TextView.INVISIBLE);
		}
		else {
			if(items.size() > 0) {
				no_dishes.setVisibility(TextView.INVISIBLE);
			}
			else {
				no_dishes.setVisibility(TextView.VISIBLE);
			}
		}
		// Regroups the filtered rows. The headers kept by an "all" filter have a null item and are
		// dropped here, then new headers are added.
		items = prepareItems(items);
		adapter = new ShoppingSectionedListAdapter(getActivity(),
				R.layout.shopping_no_purchased_row, R.id.item_name,
				items, aq, shopping_list.getId(), edit, this);
		shop_list.setAdapter(adapter);

		RelativeLayout actions_layout = (RelativeLayout) rl
				.findViewById(R.id.actions_layout);
		// Because prepareItems(items) always adds two separators, fewer than 3 entries means no item
		// matched the chosen category.
		if (items.size() < 3) {
			actions_layout.setVisibility(RelativeLayout.VISIBLE);
			Button generate = (Button) actions_layout
					.findViewById(R.id.generate_list);
			generate.setVisibility(Button.INVISIBLE);
			TextView text = (TextView) actions_layout
					.findViewById(R.id.no_list);
			text.setText(getString(R.string.no_results));
		} else {
			actions_layout.setVisibility(RelativeLayout.INVISIBLE);
		}
	}
	
	/**
	 * Always shows the actions layout with the generate button hidden; visible only switches the
	 * no-results text on or off.
	 */
	public void noResults(boolean visible) {
		RelativeLayout actions_layout = (RelativeLayout) rl
				.findViewById(R.id.actions_layout);
		actions_layout.setVisibility(RelativeLayout.VISIBLE);
		Button generate = (Button) actions_layout
				.findViewById(R.id.generate_list);
		generate.setVisibility(Button.INVISIBLE);
		TextView text = (TextView) actions_layout
				.findViewById(R.id.no_list);
		text.setText(getString(R.string.no_results));
		if(!visible) {
			text.setVisibility(TextView.INVISIBLE);
		}
		else {
			text.setVisibility(TextView.VISIBLE);
		}
	}
	
	/**
	 * An empty choice, or one containing "(Todas)", keeps every row, including headers and the
	 * "-1" row. Any other choice keeps only rows whose ingredient section equals it ignoring case,
	 * so "DAIRY" matches section "Dairy". Header rows are skipped because their item is null.
	 */
	public ArrayList<CommonItem> checkCategories(String section) {
		ArrayList<CommonItem> aux = new ArrayList<CommonItem>();
		aux.addAll(all_items);
		ArrayList<CommonItem> items = new ArrayList<CommonItem>();
		
		if(section.equals("") || section.contains("(Todas)")) {
			items.addAll(aux);
		}
		else {
			for(int i = 0; i < aux.size(); i++) {
				CommonItem item = aux.get(i);
				if(item.getItem() != null && item.getItem().getIngredient().getSection().toLowerCase().equals(section.toLowerCase())) {
					items.add(item);
				}
			}
		}
		
		return items;
	}

	/**
	 * getItem(0) and getItem(2) below refer to positions in the built menu. Adding or reordering
	 * entries in R.menu.shop, or changing where the search item lands, changes which items get
	 * hidden and disabled.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.shop, menu);
		this.menu = menu;
		this.menu.add(0, SEARCH, 0, "")
				.setIcon(R.drawable.search)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Keeps shop mode consistent when the menu is rebuilt, as the shop_mode button does.
		if (!edit) {
			this.menu.getItem(0).setVisible(false);
		}
		// Without a list, items 0 and 2 stay disabled, as parseShoppingList leaves them.
		if (shopping_list != null && shopping_list.getPurchased() == null
				&& shopping_list.getNo_purchased() == null) {
			this.menu.getItem(0).setEnabled(false);
			this.menu.getItem(2).setEnabled(false);
		}
		super.onCreateOptionsMenu(this.menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// Needs a connection. With no list, the dialog gets null instead of a list id.
		case R.id.new_dish:
			if (helper.checkConex()) {
				NewDishDialog dialog = new NewDishDialog(getActivity());
				if (shopping_list.getPurchased() == null
						&& shopping_list.getNo_purchased() == null) {
					dialog.dishesDialog(null);
				} else {
					dialog.dishesDialog(shopping_list.getId());
				}
			} else {
				Toast.makeText(getActivity(),
						getResources().getString(R.string.no_available),
						Toast.LENGTH_SHORT).show();
			}
			return true;

		case SEARCH:
			// A new SearchView is built on every tap, themed from the activity's action bar. Its
			// magnifier icon sets search back to false, restores the plain SEARCH icon and clears
			// both filters.
			searchView = new SearchView(((ShoppingList) getActivity())
					.getSupportActionBar().getThemedContext());
			searchView.findViewById(R.id.abs__search_mag_icon).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					search = false;
					menu.removeItem(SEARCH);
					menu.add(0, SEARCH, 0, "")
							.setIcon(R.drawable.search)
							.setShowAsAction(
									MenuItem.SHOW_AS_ACTION_ALWAYS);
					shop_list.clearTextFilter();
					adapter.getFilter()
							.filter("");
					
				}
			});
			// Registers this fragment as the query listener, so typing filters the adapter as the
			// user goes.
			setupSearchView(searchView);
			if (!search) {
				// menu.add(title) gives the new item id 0 as well, the same as SEARCH, so the
				// removeItem(SEARCH) below drops the first item with id 0, which is the search icon
				// added earlier.
				MenuItem searchItem = menu.add("Search");
				searchItem.setIcon(R.drawable.abs__ic_search);
				searchItem.setActionView(searchView).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				searchView.requestFocus();
				menu.removeItem(SEARCH);
			} else {
				// Leaving search mode swaps the search view back for the plain SEARCH icon.
				menu.removeItem(SEARCH);
				menu.add(0, SEARCH, 0, "")
						.setIcon(R.drawable.search)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shop_list.clearTextFilter();
				adapter.getFilter().filter("");
				InputMethodManager in = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Only a focused view has a keyboard to hide.
				if (getActivity().getCurrentFocus() != null) {
					in.hideSoftInputFromWindow(getActivity().getCurrentFocus()
							.getWindowToken(), 0);
				}
			}
			// Flipped after either branch, so the next tap takes the other one.
			search = !search;

			// Closing clears the list's text filter and removes the SEARCH item, but leaves the
			// search flag unchanged.
			searchView.setOnCloseListener(new SearchView.OnCloseListener() {
				@Override
				public boolean onClose() {
					shop_list.clearTextFilter();
					menu.removeItem(SEARCH);
					return false;
				}
			});
			return true;

		// Rebuilds the request URL with its own t3 value and the same lang, app and key parameters
		// as checkShoppingList.
		case R.id.refresh:
			String url = getString(R.string.base_url) + "t3=l,7" + "&lang="
					+ helper.getLang() + "&cmd-app=" + helper.getCmdApp()
					+ "&app-key-order=1&app-key-cmd=" + helper.getAppKeyCmd();
			// Local changes are sent before the list is requested again with refresh true, which
			// gives expire -1. The refresh flag is set here, before the later callback reaches
			// parseShoppingList.
			if (helper.checkConex()) {
				ServerManage server = new ServerManage(getActivity());
				server.sendChanges(shopping_list.getId());
				getShoppingList(url, true);
				refresh = true;
			}
		// The refresh case has no return of its own, so it runs on into here and returns the
		// result of super.onOptionsItemSelected.
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The search field shows expanded, without a submit button, and with a white "Buscar..." hint
	 * built through Html.fromHtml.
	 */
	private void setupSearchView(SearchView mSearchView) {
		mSearchView.setIconifiedByDefault(false);
		mSearchView.setSubmitButtonEnabled(false);
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setQueryHint(Html
				.fromHtml("<font color='#FFFFFF'>Buscar...</font>"));

	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Empty text clears the list's own text filter and the adapter's, so every row shows again.
		if (!TextUtils.isEmpty(newText) && !newText.equals("")) {
			// Narrows rows through the adapter's filter rather than the list's text filter.
			adapter.getFilter().filter(newText);

		} else {
			shop_list.clearTextFilter();
			adapter.getFilter().filter("");
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returns false so the SearchView keeps its default submit handling; filtering already
		// happens as the user types.
		return false;
	}

	private void setListView() {
		// Looked up on every call, so shop_list is set even when the no-list branch of
		// parseShoppingList never ran.
		shop_list = (PinnedSectionListView) rl.findViewById(R.id.shop_list);
		// A rebuild keeps the section chosen in the spinner (null until the spinner reports one);
		// applyFilters then builds the items and the adapter.
		if (category_selected != null) {
			applyFilters(category_selected);
			return;
		}
		// With no section chosen, the full list is shown: prepareItems() sets items, and the
		// adapter gets the current edit flag.
		prepareItems();
		adapter = new ShoppingSectionedListAdapter(getActivity(),
				R.layout.shopping_no_purchased_row, R.id.item_name,
				items, aq, shopping_list.getId(), edit, this);
		shop_list.setAdapter(adapter);
		// Null until parseShoppingList has looked the layout up.
		if (actions_layout != null) {
			actions_layout.setVisibility(RelativeLayout.INVISIBLE);
		}
	}

	/**
	 * Tapping the "-1" row asks the activity to move to another page in either mode. In shop mode,
	 * other taps send the item to the server and move the ShoppingItem between the purchased and
	 * unpurchased lists, flipping purchased between "1" and "0". An item marked as bought is
	 * greyed and struck through at once; one marked as not bought only changes when the timer's
	 * rebuild runs.
	 */
	private void setListClicks() {
		shop_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent, View view,
					int position, long id) {
				if (items.get(position).getItem() != null && items.get(position).getItem().getId().equals("-1")) {
					((ShoppingList) getActivity()).movePage();
				} else if (!edit) {
					ServerManage server = new ServerManage(getActivity());
					server.addUpdateItem(items.get(position).getItem(), true,
							false, false, null);
					server.sendChanges(shopping_list.getId());

					if (items.get(position).getItem().getPurchased()
							.equals("1")) {
						// The index is found by id, once to read the item and once to remove it
						// from the list.
						ShoppingItem item = shopping_list
								.getPurchased()
								.get(
										searchPurchasedItem(items.get(position)
												.getItem().getId()));
						shopping_list.getPurchased().remove(
								searchPurchasedItem(items.get(position)
										.getItem().getId()));
						item.setPurchased("0");
						shopping_list.getNo_purchased().add(item);
					} else {
						TextView item_name = (TextView) view
								.findViewById(R.id.item_name);
						item_name.setTextColor(Color.parseColor("#7e7e7e"));
						item_name.setPaintFlags(item_name.getPaintFlags()
								| Paint.STRIKE_THRU_TEXT_FLAG);

						ShoppingItem item = shopping_list
								.getNo_purchased()
								.get(
										searchNoPurchasedItem(items.get(position)
												.getItem().getId()));
						shopping_list.getNo_purchased().remove(
								searchNoPurchasedItem(items.get(position)
										.getItem().getId()));
						item.setPurchased("1");
						shopping_list.getPurchased().add(item);

					}

					// The Handler is made here on the click thread. The TimerTask runs on the
					// Timer's own thread, so it posts the rebuild instead of touching views
					// itself.
					final Handler myHandler = new Handler();
					// Creates a new Timer so we can schedule tasks
					myTimer = new Timer();
					myTimer.schedule(new TimerTask() {
						public void run() {
							myHandler.post(myRunnable);
						}
					}, 0L, 2500L); // Execute task after zero seconds, then
									// every 2.5 seconds until cancelled
				}
			}
		});

	}

	/**
	 * Options come from R.array.shop_categories. Each choice is stored in this fragment and in the
	 * activity's category_selected, and every choice after the first callback is applied through
	 * applyFilters.
	 */
	private void setSpinner() {
		sections = (Spinner) rl.findViewById(R.id.sections);
		SubjectAdapter sections_adapter = new SubjectAdapter(getActivity(),
				R.layout.subject_spinner, getResources().getStringArray(
						R.array.shop_categories));
		sections.setAdapter(sections_adapter);
		sections.setOnItemSelectedListener(new org.holoeverywhere.widget.AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(org.holoeverywhere.widget.AdapterView<?> parent, View view,
					int position, long id) {
				category_selected = getResources().getStringArray(R.array.shop_categories)[position];
				((ShoppingList) getActivity()).category_selected = category_selected;
				if(!first) {
					applyFilters(category_selected);
					sections.setSelection(position, false);
				}
				else {
					first = false;
				}	
				
			}

			@Override
			public void onNothingSelected(org.holoeverywhere.widget.AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Though the timer is scheduled with a 2500 ms period, this runnable cancels it on its first
	 * run, so each tap rebuilds the list once. setListView then calls prepareItems again or
	 * applies the chosen section.
	 */
	final Runnable myRunnable = new Runnable() {
		public void run() {
			prepareItems();
			setListView();
			myTimer.cancel();
		}
	};

	/**
	 * Linear search by item id; returns -1 when no purchased item matches.
	 */
	private int searchPurchasedItem(String item_id) {
		for (int i = 0; i < shopping_list.getPurchased().size(); i++) {
			if (shopping_list.getPurchased().get(i).getId().equals(item_id)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The same search over the unpurchased list.
	 */
	private int searchNoPurchasedItem(String item_id) {
		for (int i = 0; i < shopping_list.getNo_purchased().size(); i++) {
			if (shopping_list.getNo_purchased().get(i).getId()
					.equals(item_id)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Output order is unpurchased header, unpurchased rows, purchased header, purchased rows. Only
	 * a purchased value of "1" counts as bought; any other value goes to the unpurchased group.
	 * The result always has at least the 2 headers, which is why applyFilters tests for fewer than
	 * 3 rows.
	 */
	private ArrayList<CommonItem> prepareItems(ArrayList<CommonItem> items) {
		ArrayList<CommonItem> result = new ArrayList<CommonItem>();
		ArrayList<CommonItem> purchased = new ArrayList<CommonItem>();
		ArrayList<CommonItem> no_purchased = new ArrayList<CommonItem>();

		purchased.add(new CommonItem(CommonItem.SECTION, null, ""));
		for (int i = 0; i < items.size(); i++) {
			if(items.get(i).getItem() != null) {
				if (items.get(i).getItem().getPurchased().equals("1")) {
					purchased.add(new CommonItem(CommonItem.ITEM, items.get(i)
							.getItem(), ""));
				}
			}	
		}

		no_purchased.add(new CommonItem(CommonItem.SECTION, null, ""));
		for (int i = 0; i < items.size(); i++) {
			if(items.get(i).getItem() != null) {
				if (!items.get(i).getItem().getPurchased().equals("1")) {
					no_purchased.add(new CommonItem(CommonItem.ITEM, items.get(i).getItem(),
							""));
				}
			}	
		}
		result.addAll(no_purchased);
		result.addAll(purchased);
		return result;
	}

	/**
	 * Example: 2 unpurchased items and 1 purchased item give 6 rows: header, 2 items, header, 1
	 * item, and the "-1" row labelled with R.string.check_commons. It reads both lists of
	 * shopping_list, so it runs only after parseShoppingList has found a list.
	 */
	private ArrayList<CommonItem> prepareItems() {
		items = new ArrayList<CommonItem>();
		items.add(new CommonItem(CommonItem.SECTION, null, ""));
		for (int i = 0; i < shopping_list.getNo_purchased().size(); i++) {
			items.add(new CommonItem(CommonItem.ITEM, shopping_list
					.getNo_purchased().get(i), ""));
		}
		items.add(new CommonItem(CommonItem.SECTION, null, ""));
		for (int i = 0; i < shopping_list.getPurchased().size(); i++) {
			items.add(new CommonItem(CommonItem.ITEM, shopping_list.getPurchased().get(
					i), ""));
		}
		ShoppingIngredient ingredient = new ShoppingIngredient("-1", getString(R.string.check_commons), "", "", null);
		ShoppingItem item = new ShoppingItem("-1", "", "", "1", "", "", "", "", "", "", ingredient);
		items.add(new CommonItem(CommonItem.ITEM, item, ""));
		
		// all_items is a separate list holding the same row objects, so later changes to items do
		// not shrink it.
		all_items = new ArrayList<CommonItem>();
		all_items.addAll(items);
		
		return items;
	}

	public void checkShoppingList() {

		// Guarded because getString and getActivity need the fragment to be attached.
		if (isAdded()) {
			String url = getString(R.string.base_url) + "t3=l,5" + "&lang="
					+ helper.getLang() + "&cmd-app=" + helper.getCmdApp()
					+ "&app-key-order=1&app-key-cmd=" + helper.getAppKeyCmd();
			if (helper.checkConex()) {
				getShoppingList(url, true);
			} else {
				// Offline, the file AQuery cached for this same URL is read instead. If parsing
				// fails, object stays null and parseShoppingList does nothing.
				File json = aq.getCachedFile(url);
				if (json != null) {
					String aux = helper.readCachedFile(json);
					JSONObject object = null;
					try {
						object = new JSONObject(aux);
					} catch (JSONException e) {

					}
					// Called directly with an empty url and a null status, in place of the ajax
					// callback.
					parseShoppingList("", object, null);
				} else {
					// With neither a connection nor a cached copy, the activity is closed.
					Toast.makeText(getActivity(),
							getResources().getString(R.string.no_available),
							Toast.LENGTH_SHORT).show();
					getActivity().finish();
				}
			}
		}
	}

	/**
	 * AQuery calls parseShoppingList on this fragment by name, so that method must stay public
	 * with the parameters (String, JSONObject, AjaxStatus). fileCache(true) keeps the response on
	 * disk for the offline path in checkShoppingList.
	 */
	private void getShoppingList(String url, boolean refresh) {
		// refresh true gives -1; otherwise the fixed expiry value is used.
		long expire = refresh ? -1 : 1471228928;
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.handler(this, "parseShoppingList").url(url).expire(expire)
				.fileCache(true).type(JSONObject.class);
		// The SSL factory and auth handle from Helper are applied before each request.
		AjaxCallback.setSSF(helper.getSSL());
		aq.auth(helper.getAuthHandle()).ajax(cb);
	}

	public void parseShoppingList(String url, JSONObject json, AjaxStatus status) {
		// A null json leaves the page as it was, including the progress bar.
		if (json != null) {
			ShoppingListParser parser = new ShoppingListParser();
			shopping_list = parser.parseShoppingList(json);
			// Stored in the field so that setListView can hide it later.
			actions_layout = (RelativeLayout) rl
					.findViewById(R.id.actions_layout);
			// A list where both purchased and unpurchased are null is treated as having no list at
			// all. The generate button is offered, and menu items 0 and 2 are disabled until a list
			// is shown.
			if (shopping_list.getPurchased() == null
					&& shopping_list.getNo_purchased() == null) {
				shop_list = (PinnedSectionListView) rl
						.findViewById(R.id.shop_list);
				shop_list.setVisibility(PinnedSectionListView.INVISIBLE);
				Button generate = (Button) rl.findViewById(R.id.generate_list);
				generate.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (helper.checkConex()) {
							Intent intent = new Intent(getActivity(),
									DateSelection.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							Toast
									.makeText(
											getActivity(),
											getString(R.string.no_available),
											Toast.LENGTH_SHORT).show();
						}

					}
				});

				actions_layout.setVisibility(RelativeLayout.VISIBLE);
				ProgressBar progress = (ProgressBar) rl
						.findViewById(R.id.progress);
				progress.setVisibility(ProgressBar.INVISIBLE);
				// Offline, the saved answer is read before the options menu is built;
				// onCreateOptionsMenu then disables the items.
				if (menu != null) {
					menu.getItem(0).setEnabled(false);
					menu.getItem(2).setEnabled(false);
				}
			} else {
				// setListView applies category_selected when the spinner has already reported one.
				prepareItems();
				setListView();
				// On a refresh, the click listener and the spinner set up by an earlier load stay
				// in place. A page that had no list yet gets them now, and its list is shown again.
				if (!refresh || sections == null) {
					setListClicks();
					setSpinner();
				}
				shop_list.setVisibility(PinnedSectionListView.VISIBLE);
				// Offline, the saved list is shown before the options menu is built.
				if (menu != null) {
					menu.getItem(0).setEnabled(true);
					menu.getItem(2).setEnabled(true);
				}

				// The prompt appears once per list: the flag is saved under "dialogUpdate_" plus
				// the list id, so list 42 uses "dialogUpdate_42", before the dialog is shown.
				if (shopping_list.isCalendar_updated()) {
					if (!helper.getPreferences().getBoolean(
							"dialogUpdate_" + shopping_list.getId(), false)) {
						helper.savePreferencesValue("dialogUpdate_"
								+ shopping_list.getId(), true);
						AlertDialog.Builder updateList = new AlertDialog.Builder(
								new ContextThemeWrapper(getActivity(),
										R.style.AboutDialog));
						updateList.setTitle(getString(R.string.atention));
						updateList.setMessage(getString(R.string.menu_change));
						updateList.setPositiveButton(
								getString(R.string.modify),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										if (helper.checkConex()) {
											Intent intent = new Intent(
													getActivity(),
													DateSelection.class);
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(intent);
										} else {
											Toast
													.makeText(
															getActivity(),
															getString(R.string.no_available),
															Toast.LENGTH_SHORT)
													.show();
										}
									}
								});
						updateList.setNegativeButton(
								getString(R.string.mantain),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						updateList.show();
					}
				}

				// sections is never null here, because setSpinner ran either in this call or in an
				// earlier load.
				sections.setSelection(0, true);

				actions_layout.setVisibility(RelativeLayout.INVISIBLE);
				ProgressBar progress = (ProgressBar) rl
						.findViewById(R.id.progress);
				progress.setVisibility(ProgressBar.INVISIBLE);
			}
		}
	}

	public void newListDialog() {
		if (shopping_list.getNo_purchased() != null) {

			AlertDialog.Builder alt_bld = new AlertDialog.Builder(
					new ContextThemeWrapper(getActivity(), R.style.AboutDialog));

			alt_bld.setTitle(getResources().getString(
					R.string.conserve_items));
			checked = new boolean[shopping_list.getNo_purchased().size() + 1];

			checked[0] = true;

			String[] options = new String[shopping_list.getNo_purchased()
					.size() + 1];
			options[0] = "Marcar todos";
			for (int i = 0; i < shopping_list.getNo_purchased().size(); i++) {
				options[i + 1] = shopping_list.getNo_purchased().get(i)
						.getIngredient().getName();
			}
			checkAll(true);

			alt_bld.setMultiChoiceItems(options, checked,
					new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which, boolean isChecked) {
							// Row 0 sets every other row to its own state through the dialog's
							// list view.
							if (which == 0) {
								checkList(isChecked);
							}

							checked[which] = isChecked;
						}
					});
			alt_bld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (helper.checkConex()) {
						doNewList();
					} else {
						Toast.makeText(getActivity(), getResources()
								.getString(R.string.no_function),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			alt_bld.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alert = alt_bld.create();
			alert.show();
			// Attached after show(); it still runs on every later dismissal, whether by OK, Cancel
			// or back, and clears the activity's showing flag.
			alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					((ShoppingList) getActivity()).showing = false;
				}
			});

		} else {
			Toast.makeText(getActivity(),
					getActivity().getString(R.string.no_new_list),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sets only the array, before the dialog is created, so the dialog starts with these states;
	 * index 0 is left alone.
	 */
	private void checkAll(boolean checked) {
		for (int i = 1; i < shopping_list.getNo_purchased().size() + 1; i++) {
			this.checked[i] = checked;
		}

	}

	/**
	 * Updates the list view as well as the array, because the dialog is already showing and
	 * changing the array alone does not redraw the rows.
	 */
	private void checkList(boolean checked) {

		ListView list = alert.getListView();

		for (int i = 1; i < shopping_list.getNo_purchased().size() + 1; i++) {
			list.setItemChecked(i, checked);
			this.checked[i] = checked;
		}
	}

	private void doNewList() {
		ServerManage server = new ServerManage(getActivity());
		ListView list = alert.getListView();

		for (int i = 0; i < shopping_list.getNo_purchased().size(); i++) {

			if (list.isItemChecked(i + 1)) {
				String id = shopping_list.getNo_purchased().get(i)
						.getIngredient().getId();
				ShoppingIngredient ingredient;
				String section = shopping_list.getNo_purchased().get(i)
						.getIngredient().getSection();
				String user_ingredient = shopping_list.getNo_purchased().get(i)
						.getUser_ingredient();
				String comment = shopping_list.getNo_purchased().get(i)
						.getComment();
				// An ingredient with an id is sent by id only; one without an id is sent by its
				// name.
				if (id != null && !id.equals("")) {
					ingredient = new ShoppingIngredient(id, "", section, "",
							null);
				} else {
					String name = shopping_list.getNo_purchased().get(i)
							.getIngredient().getName();
					ingredient = new ShoppingIngredient("", name, section, "",
							null);
				}

				// A fresh item with an empty id and "0" fields; only user_ingredient, comment and
				// the ingredient carry over.
				ShoppingItem item = new ShoppingItem("", "0", "0", "0", "0",
						user_ingredient, "0", "0", comment, "", ingredient);
				server.addNewItem(item);
			}
		}
		// Once the chosen items are queued, the changes are sent and ShoppingList is started again
		// with CLEAR_TOP so that it reloads.
		server.sendChanges(true);
		Intent intent = new Intent(getActivity(), ShoppingList.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

	}
}
