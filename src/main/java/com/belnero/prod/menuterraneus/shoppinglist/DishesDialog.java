/*
 * Shows one shopping item's ingredient in a dialog: its section, its comment, and each dish that
 * uses it, with the quantity when one is given. With edit true the comment is an editable field,
 * and OK stores a non-empty comment on the item and sends it to the server for the given list.
 * Otherwise OK only closes the dialog.
 */
package com.belnero.prod.menuterraneus.shoppinglist;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.objects.DishData;
import com.belnero.prod.menuterraneus.objects.ShoppingItem;

import org.holoeverywhere.app.AlertDialog;

public class DishesDialog {

	private Context context;
	/**
	 * Set only in edit mode and read by the OK listener.
	 */
	private EditText comment_edit;

	public DishesDialog(Context context){
		this.context = context;
	}

	public void dishesDialog(final ShoppingItem item, final boolean edit, final String list_id){
		AlertDialog.Builder dishesDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AboutDialog));

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout layout;
		// Both layouts must hold a view with id comment: an EditText when editing and a TextView
		// when viewing.
		if(edit){
			layout = (RelativeLayout)inflater.inflate(R.layout.dishes_dialog_edit, null);
		} else {
			layout = (RelativeLayout)inflater.inflate(R.layout.dishes_dialog, null);
		}
		TextView section = (TextView) layout.findViewById(R.id.section);
		section.setText(item.getIngredient().getSection());

		if(edit){
			comment_edit = (EditText) layout.findViewById(R.id.comment);
			comment_edit.setText(item.getComment());
		}

		if(!edit){
			TextView comment = (TextView) layout.findViewById(R.id.comment);
			// In view mode an empty comment collapses its view to zero height; item.getComment()
			// must not be null here.
			if(!item.getComment().equals("")){
				comment.setText(item.getComment());
			} else {
				comment.setHeight(0);
			}
		}

		LinearLayout dishes_layout = (LinearLayout) layout.findViewById(R.id.dishes_layout);
		for(int i=0;i<item.getIngredient().getDish_data().size();i++){
			DishData dish_data = item.getIngredient().getDish_data().get(i);

			RelativeLayout dish_data_layout = (RelativeLayout)inflater.inflate(R.layout.dish_data_dialog, null);

			TextView dish_name = (TextView)dish_data_layout.findViewById(R.id.dish_name);
			dish_name.setText("- "+dish_data.getDish_name());

			// When there is no quantity, the row drops its child at index 1, so the child order in
			// the row layout matters.
			if(!dish_data.getQuantity().equals("")){	
				TextView quantity = (TextView)dish_data_layout.findViewById(R.id.quantity);
				quantity.setText("    "+dish_data.getQuantity());
			} else {
				dish_data_layout.removeViewAt(1);
			}

			dishes_layout.addView(dish_data_layout);
		}

		dishesDialog.setTitle(item.getIngredient().getName());
		dishesDialog.setView(layout);
		dishesDialog.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(edit){
					if(comment_edit != null){
						// An empty comment is neither stored nor sent, so clearing the field
						// leaves the item's comment as it was.
						if(!comment_edit.getText().toString().equals("")){
							item.setComment(comment_edit.getText().toString());
							ServerManage server = new ServerManage(context);
							server.addUpdateItem(item, false, false, false, comment_edit.getText().toString());
							server.sendChanges(list_id);
						}
					}
				}
			}
		});
		AlertDialog dialog = dishesDialog.create();
		dialog.show();
	}
}
