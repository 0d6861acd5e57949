/*
 * Fragment for one tour page showing a single image, chosen by the drawable name given to
 * newInstance and kept in the "page" argument so it survives recreation.
 */
package com.belnero.prod.menuterraneus.tour;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belnero.prod.menuterraneus.R;

public class TourEntry extends Fragment {

	private LinearLayout ll;
	
	public static TourEntry newInstance(String page) {
		TourEntry tourEntry = new TourEntry();
        Bundle args = new Bundle();
        args.putString("page", page);
        tourEntry.setArguments(args);
        return tourEntry;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// With no container the fragment is not being placed in a layout, so no view is built.
    	if (container == null) {
    		return null;
        }
    	ll = (LinearLayout) inflater.inflate(R.layout.tour_image, container, false);
        String page = getArguments().getString("page");
        ImageView image_tour = (ImageView)ll.findViewById(R.id.image);	
		// getIdentifier looks the drawable up by name at runtime and returns 0 when none matches,
		// so the names PagerTour passes must be drawable resources.
		int resourceId = getResources().getIdentifier(page, "drawable", getActivity().getPackageName());
	    image_tour.setImageResource(resourceId);
        return ll;
    }
}
