// Stand-in for PinnedSectionListView (com.hb.views.PinnedSectionListView): a plain ListView for
// layouts (section headers scroll with the list instead of staying pinned); its adapter tells which
// view types are section headers.
package com.hb.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PinnedSectionListView extends ListView {

	public interface PinnedSectionListAdapter extends ListAdapter {
		boolean isItemViewTypePinned(int viewType);
	}

	public PinnedSectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
