/*
 * Array adapter that shows each row by a display name and gives a "#A-Z" section index for fast
 * scrolling. getItem returns getDisplayName, so a stored entry whose third slash-separated field
 * is "brandFlag" shows its second field. getPositionForSection reads the raw stored strings, not
 * the display names, and matches first characters through FuzzyMatcher.matchesFuzzy.
 */
package com.renvolor.widget.classifylistview;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import com.renvolor.util.FuzzyMatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Array adapter with a "#A-Z" section index. It also keeps its own copy of the items, made at
 * construction; section lookups read the adapter's current items.
 */
public class ClassifyArrayAdapter extends ArrayAdapter implements SectionIndexer {
    private String item;
    private String indexLetters = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private List<String> items = new ArrayList<String>();

    public ClassifyArrayAdapter(final Context context, final int textViewResourceId,
                                final List items) {
        super(context, textViewResourceId, items);
        this.items.addAll(items);
    }

    @Override
    public Object getItem(int position) {

        return getDisplayName(position);
    }

    /**
     * Splits on "/" and returns the second field when there are at least three fields and the
     * third is "brandFlag". For example, "x/Brand/brandFlag" gives "Brand", while "a/b" or "plain"
     * come back unchanged.
     */
    public String getDisplayName(int location) {
        item = (String) super.getItem(location);
        if (item.contains("/") && item.split("/").length > 2 && item.split("/")[2].equals("brandFlag"))
            return item.split("/")[1];
        return item;
    }

    /**
     * Searches the requested section first and then each earlier one, returning the first row that
     * matches. For example, section 3 ("C") with no row matching "C" tries "B", then "A", then
     * section 0, which accepts any digit 0 to 9; 0 is returned if nothing matches.
     */
    public int getPositionForSection(int section) {
        for (int i = section; i >= 0; i--) {
            for (int j = 0; j < getCount(); j++) {
                if (i == 0) {
                    for (int k = 0; k <= 9; k++) {
                        if (FuzzyMatcher.matchesFuzzy(String.valueOf(((String) super.getItem(j)).charAt(0)), String.valueOf(k)))
                            return j;
                    }
                } else {
                    if (FuzzyMatcher.matchesFuzzy(String.valueOf(((String) super.getItem(j)).charAt(0)), String.valueOf(indexLetters.charAt(i))))
                        return j;
                }
            }

        }
        return 0;
    }

    public int getSectionForPosition(int position) {

        // Every position maps to section 0.
        return 0;
    }

    /**
     * One single-character section per index letter, 27 in all, with "#" at index 0.
     */
    public Object[] getSections() {
        String[] sections = new String[indexLetters.length()];
        for (int i = 0; i < indexLetters.length(); i++)
            sections[i] = String.valueOf(indexLetters.charAt(i));

        return sections;
    }

}
