/*
 * Array adapter that supplies FastScroller with a "#A-Z" section index and shows entries by
 * display name. getItem returns a brandFlag entry's second slash-separated field, and section
 * lookups scan the raw stored strings, matching first characters through
 * FuzzyMatcher.matchesFuzzy.
 */
package com.renvolor.widget.indexlistview;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import com.renvolor.util.FuzzyMatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Array adapter that exposes a "#A-Z" index to FastScroller. The items are also copied at construction.
 */
public class IndexArrayAdapter extends ArrayAdapter implements SectionIndexer {
	private String item;
	private String indexLetters = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private List<String> items = new ArrayList<String>();
	public IndexArrayAdapter(final Context context, final int textViewResourceId,
			final List items) {
		super(context, textViewResourceId, items);
		this.items.addAll(items);
	}
	@Override
	public Object getItem(int position) {
		
		return getDisplayName(position);
	}
	
	/**
	 * Entries like "x/Name/brandFlag" display as "Name"; any entry with fewer than three slash
	 * fields, or another third field, is returned whole.
	 */
	public String getDisplayName(int location) {
		item = (String)super.getItem(location);
		 if(item.contains("/") && item.split("/").length > 2 && item.split("/")[2].equals("brandFlag"))
		 return item.split("/")[1];
		 return item;
	}

	/**
	 * Walks back from the requested section to earlier ones; section 0 matches any digit 0 to 9.
	 * For example, if nothing matches "D" (section 4), "C", "B", "A" and then the digits are
	 * tried, giving 0 if none match.
	 */
	public int getPositionForSection(int section) {
		for(int i = section;i>=0;i--){ 
			for(int j=0; j < getCount();j++){ 
				if(i == 0){ 
					for(int k = 0; k <= 9; k++){ 
						if(FuzzyMatcher.matchesFuzzy(String.valueOf(((String) super.getItem(j)).charAt(0)), String.valueOf(k)))
					        return j;
							} 
					} else{ 
						if(FuzzyMatcher.matchesFuzzy(String.valueOf(((String) super.getItem(j)).charAt(0)), String.valueOf(indexLetters.charAt(i))))
							return j; 
					}
				 }
				
			}
			return 0;
		}

	/**
	 * Every position reports section 0.
	 */
	public int getSectionForPosition(int position) {
		return 0;

	}

	/**
	 * 27 sections, one per index letter, with "#" first.
	 */
	public Object[] getSections() {
		String[] sections = new String[indexLetters.length()];
		for (int i = 0; i < indexLetters.length(); i++)
			sections[i] = String.valueOf(indexLetters.charAt(i));

		return sections;

	}

}
