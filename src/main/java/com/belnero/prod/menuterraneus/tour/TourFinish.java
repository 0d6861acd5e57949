/*
 * Last tour page. It shows its image the same way as TourEntry and lets the user choose, through
 * the show_tour preference that PagerTour reads in onCreate, whether the tour appears again.
 */
package com.belnero.prod.menuterraneus.tour;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.helper.Helper;

public class TourFinish extends Fragment {

	private FrameLayout rl;
	private Helper helper;
	public static TourFinish newInstance(String page) {
		TourFinish tourFinish = new TourFinish();
        Bundle args = new Bundle();
        args.putString("page", page);
        tourFinish.setArguments(args);
        return tourFinish;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	if (container == null) {
    		return null;
        }
    	rl = (FrameLayout) inflater.inflate(R.layout.tour_finish, container, false);
    	helper = new Helper(getActivity());
        String page = getArguments().getString("page");
        ImageView image_tour = (ImageView)rl.findViewById(R.id.image);	
		int resourceId = getResources().getIdentifier(page, "drawable", getActivity().getPackageName());
	    image_tour.setImageResource(resourceId);
	    // Building this page turns the tour off by default. ViewPager creates neighbouring pages
	    // ahead of time, so this can already happen while the user is on the previous page.
	    helper.savePreferencesValue("show_tour", false);
	    setCheckBox();
        return rl;
    }
    
    private void setCheckBox() {
    	CheckBox no_show = (CheckBox)rl.findViewById(R.id.show_more);
    	no_show.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A checked box means do not show again, so the stored value is its inverse;
				// unchecking it turns the tour back on for the next launch.
				helper.savePreferencesValue("show_tour", !isChecked);
			}
		});
    }
}
