/*
 * Adapter for a list of suggestion strings that writes the string at each position into its row's
 * text1 view through the holder.
 */
package com.renvolor.searchview.list;

import android.content.Context;

import com.renvolor.R;
import com.renvolor.searchview.adapter.ViewHolder;
import com.renvolor.searchview.adapter.ViewHolderAdapter;

import java.util.List;

public class SearchSuggestionAdapter extends ViewHolderAdapter<String> {

	public SearchSuggestionAdapter(Context context, List<String> items, int layoutId) {
		super(context, items, layoutId);
	}

	@Override
	public void bindView(ViewHolder holder, int position) {

		holder.setText2(R.id.text1, items.get(position));
	}
}
