// Stand-in for the org.and.lib query library (not served): chained view lookups that set text,
// click listeners and images (decoded from local files) on the current view.
package org.and.lib.aquery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class AQuery {

	private final Context context;
	private final Activity activity;
	private final View root;
	/** The view that the next text/clicked/image call acts on. */
	private View view;

	public AQuery(Context context) {
		this.context = context;
		this.activity = (context instanceof Activity) ? (Activity) context : null;
		this.root = null;
	}

	public AQuery(Activity activity) {
		this.context = activity;
		this.activity = activity;
		this.root = null;
	}

	public AQuery(View root) {
		this.context = root.getContext();
		this.activity = null;
		this.root = root;
		this.view = root;
	}

	public Context getContext() {
		return context;
	}

	/** Selects the view with this id under the root view, or in the activity. */
	public AQuery find(int id) {
		if (root != null) {
			view = root.findViewById(id);
		} else if (activity != null) {
			view = activity.findViewById(id);
		} else {
			view = null;
		}
		return this;
	}

	public AQuery id(int id) {
		return find(id);
	}

	public AQuery id(View view) {
		this.view = view;
		return this;
	}

	public AQuery text(CharSequence text) {
		if (view instanceof TextView) {
			((TextView) view).setText(text);
		}
		return this;
	}

	public AQuery clicked(View.OnClickListener listener) {
		if (view != null) {
			view.setOnClickListener(listener);
		}
		return this;
	}

	/** Shows the picture stored at this file path; a missing or unreadable file leaves the view as it is. */
	public AQuery image(String path) {
		if (view instanceof ImageView && path != null && new File(path).isFile()) {
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			if (bitmap != null) {
				((ImageView) view).setImageBitmap(bitmap);
			}
		}
		return this;
	}
}
