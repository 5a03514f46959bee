/*
 * ListView subclass with no behaviour of its own; each of its three constructors passes its
 * arguments straight to ListView.
 */
package com.renvolor.widget.classifylistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 二级列表
 *
 */
public class ClassifyChildListView extends ListView {

    public ClassifyChildListView(Context context) {
        super(context);
    }

    public ClassifyChildListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClassifyChildListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


}
