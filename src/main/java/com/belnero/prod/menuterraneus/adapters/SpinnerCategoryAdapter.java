/*
 * Supplies spinner rows that pair a category label with an icon. Both are taken by position from
 * the categories and category_icons resource arrays, while the list given to the superclass sets
 * how many rows there are. The closed spinner shows a fixed "categories" label at position 0, and
 * the drop-down always shows the array label.
 */
package com.belnero.prod.menuterraneus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnero.prod.menuterraneus.R;

public class SpinnerCategoryAdapter extends ArrayAdapter<String> {
		/**
		 * Static, so every instance shares these arrays and each constructor reloads them. A
		 * position must be valid in both arrays.
		 */
		private static String[] categories;
		private static String[] category_icons;
		private Context context;
	   
	    public SpinnerCategoryAdapter(Context context, int textViewResourceId, String[] objects) {
	        super(context, textViewResourceId, objects);
	        this.context = context;
	        categories = context.getResources().getStringArray(R.array.categories);
	        category_icons = context.getResources().getStringArray(R.array.category_icons);
	    }
	    
	   @Override
		public View getDropDownView(int position, View convertView,ViewGroup parent) {
	    	return getCustomDropDownView(position, convertView, parent);
	   }
	    
	    @Override
	    public View getView(int position, View convertView,ViewGroup parent) {
	        return getCustomView(position, convertView, parent);
	    }
	   
	   public View getCustomView(int position, View convertView, ViewGroup parent) {

	      LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      // A new row is inflated on every call, and convertView is never reused.
	      View row = inflater.inflate(R.layout.category_spinner, parent, false);
	      TextView label=(TextView)row.findViewById(R.id.category_text);
	      if (position == 0) {
	    	  label.setText(context.getString(R.string.categories));
	      } else {
	    	  label.setText(categories[position]);
	      }
	      
	      ImageView icon=(ImageView)row.findViewById(R.id.category_icon);
	      icon.setImageResource(getIcon(category_icons[position]));
	     
	      return row;
	   }
	   
	   public View getCustomDropDownView(int position, View convertView, ViewGroup parent) {

		      LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		      View row = inflater.inflate(R.layout.top_category_spinner, parent, false);
		      TextView label=(TextView)row.findViewById(R.id.category_text);
		      label.setText(categories[position]);
		      ImageView icon=(ImageView)row.findViewById(R.id.category_icon);
		      icon.setImageResource(getIcon(category_icons[position]));
		      return row;
		   }
	   
	   private int getIcon(String category) {
			// Resolves a drawable named "category_" plus the icon entry. getIdentifier returns 0
			// when no such drawable exists.
			return context.getResources().getIdentifier("category_" + category, "drawable", context.getPackageName());
		}
	    
}
