/*
 * Provides a category spinner whose closed view is only the category icon and whose drop-down
 * shows a label and an icon. Both are read by position from the categories and category_icons
 * resource arrays, held in static fields that each construction reloads. Each call inflates a new
 * row, and convertView is not reused.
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

public class SpinnerIconCategoryAdapter extends ArrayAdapter<String> {
		private static String[] categories;
		private static String[] category_icons;
		private Context context;
	    
	    public SpinnerIconCategoryAdapter(Context context, int textViewResourceId, String[] objects) {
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
	   
	   public View getCustomDropDownView(int position, View convertView, ViewGroup parent) {

	      LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      // The label and icon for a position come from the two arrays, so they must have entries
	      // for every position the superclass list holds.
	      View row = inflater.inflate(R.layout.edit_category_spinner, parent, false);
	      
	      TextView label=(TextView)row.findViewById(R.id.category_text);
	      label.setText(categories[position]);
	      ImageView icon=(ImageView)row.findViewById(R.id.category_icon);
	      icon.setImageResource(getIcon(category_icons[position]));
	      return row;
	   }
	   
	   public View getCustomView(int position, View convertView, ViewGroup parent) {

		      LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		      View row = inflater.inflate(R.layout.top_category_spinner_icon, parent, false);

		      ImageView icon=(ImageView)row.findViewById(R.id.category_icon);
		      // The closed view has no label, so only category_icons is read here.
		      icon.setImageResource(getIcon(category_icons[position]));
		      return row;
		   }
	   
	   private int getIcon(String category) {
			// Maps an icon entry such as "x" to the drawable named "category_x". getIdentifier
			// gives 0 when that drawable is absent.
			return context.getResources().getIdentifier("category_" + category, "drawable", context.getPackageName());
		}
	    
}
