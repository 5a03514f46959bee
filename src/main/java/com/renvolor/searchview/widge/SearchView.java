/*
 * Inflates its own input field, clear button and search button, then forwards user actions to a
 * single SearchViewListener. Each text change, including the one made by the clear button, updates
 * the clear button's visibility and goes to onRefreshAutoComplete. A search from the button or
 * from the keyboard first hides the soft keyboard and then calls onSearch. Events that occur
 * before a listener is set are dropped.
 */
package com.renvolor.searchview.widge;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvolor.R;

/**
 * Search bar: every change of the input text is reported through onRefreshAutoComplete, and the
 * search button or the keyboard's search action reports the text through onSearch.
 */
public class SearchView extends LinearLayout implements View.OnClickListener {

	private EditText inputText;
	private ImageView deleteButton;
	private Button searchButton;
	private SearchViewListener listener;

	public SearchView(Context context) {
		super(context);
		init(context);
	}

	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(HORIZONTAL);
		setGravity(android.view.Gravity.CENTER_VERTICAL);
		// The layout is attached to this view, so the findViewById calls below find the children
		// inside it.
		LayoutInflater.from(context).inflate(R.layout.identify_search_view, this);
		inputText = (EditText) findViewById(R.id.search_et_input);
		deleteButton = (ImageView) findViewById(R.id.search_iv_delete);
		searchButton = (Button) findViewById(R.id.search_btn_search);

		deleteButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		inputText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear button is only shown while there is text to clear.
				deleteButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
				if (listener != null) {
					listener.onRefreshAutoComplete(s.toString());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action is consumed; returning false for any other
				// action leaves that action to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					notifySearch();
					return true;
				}
				return false;
			}
		});
	}

	public void setSearchViewListener(SearchViewListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.search_iv_delete) {
			// Setting the text to an empty string fires onTextChanged, which hides this button and
			// reports "" to the listener.
			inputText.setText("");
		} else if (v.getId() == R.id.search_btn_search) {
			notifySearch();
		}
	}

	private void notifySearch() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
		}
		if (listener != null) {
			// The text is passed on untrimmed and may be empty.
			listener.onSearch(inputText.getText().toString());
		}
	}

	/**
	 * Receives the search bar's text.
	 */
	public interface SearchViewListener {

		/** The input text changed. */
		void onRefreshAutoComplete(String text);

		/** The user asked to search for the text. */
		void onSearch(String text);
	}
}
