// Stand-in for Google Play services' AdView (com.google.android.gms.ads.AdView): an empty view for
// layouts; loading an ad shows nothing, so it takes no room.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
	}
}
