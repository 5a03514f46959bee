// Stand-in for the org.and.lib query library (not served): the query object the screens and list
// rows hold; its lookups return the same object.
package org.and.lib.aquery;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class AndQuery extends AQuery {

	public AndQuery(Context context) {
		super(context);
	}

	public AndQuery(Activity activity) {
		super(activity);
	}

	public AndQuery(View root) {
		super(root);
	}
}
