/*
 * ListView subclass that adds nothing; its three constructors hand the context, attributes and
 * style directly to ListView.
 */
package com.renvolor.widget.classifylistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ClassifyGroupListView extends ListView {
    public ClassifyGroupListView(Context context) {
        super(context);
    }

    public ClassifyGroupListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClassifyGroupListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
