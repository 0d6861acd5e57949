/*
 * Shows the shopping list's common ingredients in a pinned-section list, grouped under three
 * importance headings (a, b, c), with a category spinner and a search action that narrow the rows.
 * On creation, checkShoppingList either fetches the list through AQuery or, offline, reads the
 * reply that AQuery cached for the same URL; both paths end in parseShoppingList. When no
 * ingredient group exists, parseShoppingList shows the generate-list actions instead of the list.
 * Otherwise setListView builds all_items once, and each later spinner choice makes applyFilters
 * derive a regrouped items list from it. The adapter receives both lists, and search text is
 * passed to the adapter's filter.
 */
package com.belnero.prod.menuterraneus.shoppinglist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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
import com.belnero.prod.menuterraneus.adapters.CommonListAdapter;
import com.belnero.prod.menuterraneus.help.SubjectAdapter;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.belnero.prod.menuterraneus.objects.ShoppingListObject;

import java.io.File;
import java.util.ArrayList;

import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.Toast;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonItems extends SherlockFragment implements SearchView.OnQueryTextListener {
    private RelativeLayout rl;
    private Helper helper;
    private AQuery aq;
    private ShoppingListObject shopping_list;
    private PinnedSectionListView common_list;
    /**
     * Rows currently shown; replaced by applyFilters and handed to each new adapter together with
     * all_items.
     */
    private ArrayList<CommonItem> items;
    /**
     * Full unfiltered row list, section headers included, built once by setListView; every section
     * filter starts from it.
     */
    private ArrayList<CommonItem> all_items;
    private CommonListAdapter adapter;
    /**
     * Label of the chosen spinner entry, also copied into the hosting ShoppingList activity.
     */
    private String category_selected;
    private SearchView searchView;
    /**
     * True while the expanded SearchView stands in for the search icon; flipped after each press
     * of the SEARCH item.
     */
    private boolean search = false;
    private Menu menu;
    /**
     * Item id of the plain search icon; the same value also serves as group and order when the
     * item is added.
     */
    private static final int SEARCH = 0;
    /**
     * Makes the spinner's first selection event only clear this flag, so the list built by
     * setListView is not rebuilt at once.
     */
    private boolean first = true;

    // Creamos la nueva instancia de este fragment.
    public static CommonItems newInstance() {
        return new CommonItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Set before the container check, so the fragment asks for its menu even when it returns
        // no view.
        setHasOptionsMenu(true);

        // With no container nothing is inflated, helper and aq stay null and nothing is loaded.
        if (container == null) {
            return null;
        }

        helper = new Helper(getActivity());
        aq = new AQuery(getActivity());

        rl = (RelativeLayout) inflater.inflate(R.layout.common_items, container, false);

        // Runs after rl is inflated because the offline path calls parseShoppingList at once, and
        // that looks views up in rl.
        checkShoppingList();

        return rl;
    }

    /**
     * Rebuilds the visible rows for one spinner section: it filters all_items, sets the empty
     * message, regroups by importance and installs a new adapter.
     */
    public void applyFilters(String section) {
        items = checkCategories(section);

        TextView no_dishes = (TextView) rl.findViewById(R.id.no_dishes);
        // Equal sizes arise only for the empty or "(Todas)" section, which copies all_items whole;
        // any other section drops at least the three header rows, so it takes this branch.
        if (items.size() < all_items.size()) {
            no_dishes.setVisibility(View.INVISIBLE);
        } else {
            // Si no hay platos en la lista para añadir se muestra un mensaje.
            if (items.size() > 0) {
                no_dishes.setVisibility(View.INVISIBLE);
            } else {
                no_dishes.setVisibility(View.VISIBLE);
            }
        }

        // Regroups the filtered rows under fresh a, b and c headers; rows whose importance is none
        // of these letters are dropped.
        items = prepareItems(items);
        adapter = new CommonListAdapter(getActivity(), R.layout.common_row, R.id.item_name, items, all_items, aq, shopping_list.getId());
        common_list.setAdapter(adapter);
    }

    /**
     * Returns a new list. An empty section or one containing "(Todas)" keeps every row, headers
     * included; any other section keeps only the item rows whose ingredient section matches it,
     * ignoring case.
     */
    public ArrayList<CommonItem> checkCategories(String section) {
        ArrayList<CommonItem> aux = new ArrayList<CommonItem>();
        aux.addAll(all_items);
        ArrayList<CommonItem> items = new ArrayList<CommonItem>();

        if (section.equals("") || section.contains("(Todas)")) {
            items.addAll(aux);
        } else {
            for (int i = 0; i < aux.size(); i++) {
                CommonItem item = aux.get(i);
                // Header rows have a null item, so this check leaves them out of any section
                // filter.
                if (item.getItem() != null && item.getItem().getIngredient().getSection().toLowerCase().equals(section.toLowerCase())) {
                    items.add(item);
                }
            }
        }

        return items;
    }

    /**
     * Fills the sections spinner from the shop_categories array and refilters the list on each
     * selection after the first. getActivity must be a ShoppingList, or the cast inside the
     * listener throws.
     */
    @SuppressWarnings("deprecation")
    private void setSpinner() {
        final Spinner sections = (Spinner) rl.findViewById(R.id.sections);
        SubjectAdapter sections_adapter = new SubjectAdapter(getActivity(), R.layout.subject_spinner, getResources().getStringArray(R.array.shop_categories));
        sections.setAdapter(sections_adapter);

        sections.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same string array the spinner adapter was built from.
                category_selected = getResources().getStringArray(R.array.shop_categories)[position];
                ((ShoppingList) getActivity()).category_selected = category_selected;
                if (!first) {
                    applyFilters(category_selected);
                    sections.setSelection(position, false);
                } else {
                    first = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Adds a search icon with id SEARCH after the items inflated from new_dish.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.new_dish, menu);
        this.menu = menu;
        this.menu.add(0, SEARCH, 0, "").setIcon(R.drawable.search)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Without a list, both items stay disabled, as parseShoppingList leaves them.
        if (shopping_list != null && shopping_list.getA_common_ingredients() == null && shopping_list.getB_common_ingredients() == null
                && shopping_list.getC_common_ingredients() == null) {
            this.menu.getItem(0).setEnabled(false);
            this.menu.getItem(1).setEnabled(false);
        }
        super.onCreateOptionsMenu(this.menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case SEARCH:
                // Built on the action bar's themed context; every press of the icon creates a
                // fresh SearchView.
                searchView = new SearchView(((ShoppingList) getActivity()).getSupportActionBar().getThemedContext());
                // Tapping the magnifier icon inside the view leaves search mode: it resets search,
                // swaps the icon item back in and clears both filters.
                View searchCloseButton = searchView.findViewById(R.id.abs__search_mag_icon);
                searchCloseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        search = false;
                        menu.removeItem(SEARCH);
                        menu.add(0, SEARCH, 0, "").setIcon(R.drawable.search)
                                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        common_list.clearTextFilter();
                        adapter.getFilter().filter("");
                    }
                });

                setupSearchView(searchView);
                // Entering search: a new item carries the SearchView as its action view, and the
                // icon item with id SEARCH is removed.
                if (!search) {
                    menu.add("Search").setIcon(R.drawable.abs__ic_search)
                            .setActionView(searchView)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    searchView.requestFocus();
                    menu.removeItem(SEARCH);
                } else {
                    // Leaving search mode swaps the search view back for the plain icon.
                    menu.removeItem(SEARCH);
                    menu.add(0, SEARCH, 0, "").setIcon(R.drawable.search)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    common_list.clearTextFilter();
                    adapter.getFilter().filter("");
                    // Leaving search mode also hides the keyboard of the focused view, if a view
                    // holds focus.
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (getActivity().getCurrentFocus() != null) {
                        inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    }
                }

                // Flipped after either branch, so the next press takes the other one.
                search = !search;

                // Closing the view clears the list's text filter and removes the SEARCH item, but
                // leaves search and the adapter filter unchanged.
                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        common_list.clearTextFilter();
                        menu.removeItem(SEARCH);
                        return false;
                    }
                });

                break;
            // Needs a connection and a loaded shopping_list, whose id the dialog receives; offline
            // it only shows a toast.
            case R.id.new_dish:
                if (helper.checkConex()) {
                    NewDishDialog dialog = new NewDishDialog(getActivity());
                    dialog.dishesDialog(shopping_list.getId());
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_available), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        // Handled presses return true so the event goes no further.
        return true;
    }

    /**
     * Shows the view expanded with no submit button, sends each text change to onQueryTextChange
     * and renders the hint in white through an HTML font tag.
     */
    private void setupSearchView(SearchView mSearchView) {
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setSubmitButtonEnabled(false);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setQueryHint(Html.fromHtml("<font color='#FFFFFF'>Buscar...</font>"));
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Non-empty text goes to the adapter filter. Empty text clears the list's text filter and
        // the adapter's, so every row shows again.
        if (!TextUtils.isEmpty(newText) && !newText.equals("")) {
            adapter.getFilter().filter(newText);
        } else {
            common_list.clearTextFilter();
            adapter.getFilter().filter("");
        }

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submission to the SearchView; filtering already follows each text
        // change.
        return false;
    }

    /**
     * Builds the full grouped list and copies it into all_items, so later filters can replace
     * items without touching the full list. Each of shopping_list's three ingredient lists must be
     * non-null, as prepareItems reads their sizes.
     */
    private void setListView() {
        items = prepareItems();
        all_items = new ArrayList<CommonItem>();
        all_items.addAll(items);
        common_list = (PinnedSectionListView) rl.findViewById(R.id.common_list);

        adapter = new CommonListAdapter(getActivity(), R.layout.common_row, R.id.item_name, items, all_items, aq, shopping_list.getId());
        common_list.setAdapter(adapter);
    }

    /**
     * Emits, for each group in a, b, c order, its header and then its ingredients, with a header
     * even when a group is empty. For example, 2, 0 and 1 ingredients give 6 rows: header, 2
     * items, header, header, 1 item.
     */
    private ArrayList<CommonItem> prepareItems() {
        ArrayList<CommonItem> items = new ArrayList<CommonItem>();

        items.add(new CommonItem(CommonItem.SECTION, null, getResources().getString(R.string.a_common)));
        for (int i = 0; i < shopping_list.getA_common_ingredients().size(); i++) {
            items.add(new CommonItem(CommonItem.ITEM, shopping_list.getA_common_ingredients().get(i), ""));
        }

        items.add(new CommonItem(CommonItem.SECTION, null, getResources().getString(R.string.b_common)));
        for (int i = 0; i < shopping_list.getB_common_ingredients().size(); i++) {
            items.add(new CommonItem(CommonItem.ITEM, shopping_list.getB_common_ingredients().get(i), ""));
        }

        items.add(new CommonItem(CommonItem.SECTION, null, getResources().getString(R.string.c_common)));
        for (int i = 0; i < shopping_list.getC_common_ingredients().size(); i++) {
            items.add(new CommonItem(CommonItem.ITEM, shopping_list.getC_common_ingredients().get(i), ""));
        }

        return items;
    }

    /**
     * Sorts the item rows of a filtered list into new a, b and c groups by ingredient importance
     * and drops the incoming headers. All three headers are always emitted, and one pass per group
     * keeps the input order inside each group.
     */
    private ArrayList<CommonItem> prepareItems(ArrayList<CommonItem> items) {
        ArrayList<CommonItem> result = new ArrayList<CommonItem>();
        ArrayList<CommonItem> a_common = new ArrayList<CommonItem>();
        ArrayList<CommonItem> b_common = new ArrayList<CommonItem>();
        ArrayList<CommonItem> c_common = new ArrayList<CommonItem>();

        a_common.add(new CommonItem(CommonItem.SECTION, null, getResources().getString(R.string.a_common)));
        for (int i = 0; i < items.size(); i++) {
            // equals is case-sensitive, so an importance of "A" falls in no group.
            if (items.get(i).getItem() != null && items.get(i).getItem().getIngredient().getImportance().equals("a")) {
                a_common.add(new CommonItem(CommonItem.ITEM, items.get(i).getItem(), ""));
            }
        }

        b_common.add(new CommonItem(CommonItem.SECTION, null, getResources().getString(R.string.b_common)));
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItem() != null && items.get(i).getItem().getIngredient().getImportance().equals("b")) {
                b_common.add(new CommonItem(CommonItem.ITEM, items.get(i).getItem(), ""));
            }
        }

        c_common.add(new CommonItem(CommonItem.SECTION, null, getResources().getString(R.string.c_common)));
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItem() != null && items.get(i).getItem().getIngredient().getImportance().equals("c")) {
                c_common.add(new CommonItem(CommonItem.ITEM, items.get(i).getItem(), ""));
            }
        }

        result.addAll(a_common);
        result.addAll(b_common);
        result.addAll(c_common);

        return result;
    }

    public void checkShoppingList() {
        // Does nothing unless the fragment is attached, since it reads resources and shows toasts
        // through the activity.
        if (isAdded()) {
            // The same URL string is the cache key, so the offline branch finds the file stored by
            // getShoppingList's file cache.
            String url = getString(R.string.base_url) + "t3=l,5&lang=" + helper.getLang() + "&cmd-app=" + helper.getCmdApp() + "&app-key-order=1&app-key-cmd=" + helper.getAppKeyCmd();

            // Check conectivity to manage cache file.
            if (helper.checkConex()) {
                getShoppingList(url, true);
            } else {
                // getCachedFile gives null when no reply for this URL was cached earlier; a toast
                // is shown then.
                File json = aq.getCachedFile(url);

                if (json != null) {
                    String aux = helper.readCachedFile(json);
                    JSONObject object = null;
                    // A cache file that is not valid JSON leaves object null, and
                    // parseShoppingList then changes nothing.
                    try {
                        object = new JSONObject(aux);
                    } catch (JSONException e) {
                    }
                    // Called directly with an empty url and null status, which parseShoppingList
                    // does not read.
                    parseShoppingList("", object, null);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_available), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void getShoppingList(String url, boolean refresh) {
        long expire = 1471228928;
        if (refresh) {
            // The only caller passes refresh as true, so expire is always -1.
            expire = -1;
        }
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
        // AQuery delivers the reply to parseShoppingList on this fragment by method name, and
        // fileCache keeps the reply for the offline branch of checkShoppingList.
        cb.handler(this, "parseShoppingList").url(url).fileCache(true).expire(expire).type(JSONObject.class);

        // setSSF is static, so this socket factory applies to every AjaxCallback, not only this
        // request.
        AjaxCallback.setSSF(helper.getSSL());
        aq.auth(helper.getAuthHandle()).ajax(cb);
    }

    /**
     * Must stay public with this parameter list, because AQuery finds it by name as the callback
     * handler. A null json, from a failed request or an unreadable cache, leaves the screen as it
     * is.
     */
    public void parseShoppingList(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            ShoppingListParser parser = new ShoppingListParser();
            shopping_list = parser.parseShoppingList(json);

            // No ingredient group at all: the list is hidden, and the actions layout with the
            // generate button is shown instead.
            if (shopping_list.getA_common_ingredients() == null && shopping_list.getB_common_ingredients() == null
                    && shopping_list.getC_common_ingredients() == null) {
                common_list = (PinnedSectionListView) rl.findViewById(R.id.common_list);
                common_list.setVisibility(View.INVISIBLE);

                Button generate = (Button) rl.findViewById(R.id.generate_list);
                generate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (helper.checkConex()) {
                            Intent intent = new Intent(getActivity(), DateSelection.class);
                            // CLEAR_TOP closes any activities above an existing DateSelection in
                            // the task and brings that one forward instead of stacking a new one.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.no_available), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                RelativeLayout actions_layout = (RelativeLayout) rl.findViewById(R.id.actions_layout);
                actions_layout.setVisibility(View.VISIBLE);

                // menu is null until onCreateOptionsMenu runs. Otherwise its first item and the
                // search item are disabled, as there is no list to search.
                if (menu != null) {
                    menu.getItem(0).setEnabled(false);
                    menu.getItem(1).setEnabled(false);
                }
            } else {
                // setListView must come first: spinner selections call applyFilters, which needs
                // all_items and common_list.
                setListView();
                setSpinner();
            }
        }
    }
}
