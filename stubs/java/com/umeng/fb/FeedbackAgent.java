// Stand-in for the Umeng feedback SDK (not served): the feedback screen is a dialog with a text
// box; what the user sends is kept in the app's private file umeng_feedback.txt, one line each.
package com.umeng.fb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import java.io.FileOutputStream;
import java.io.IOException;

public class FeedbackAgent {

	public static final String FEEDBACK_FILE = "umeng_feedback.txt";

	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	public void startFeedbackActivity() {
		final EditText input = new EditText(context);
		input.setMinLines(3);
		new AlertDialog.Builder(context)
				.setTitle("意见反馈")
				.setView(input)
				.setPositiveButton("发送", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String text = input.getText().toString().trim();
						if (text.length() > 0) {
							save(System.currentTimeMillis() + "\t" + text.replace('\n', ' ') + "\n");
						}
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	private void save(String line) {
		try {
			FileOutputStream out = context.openFileOutput(FEEDBACK_FILE, Context.MODE_APPEND);
			out.write(line.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			android.util.Log.w("FeedbackAgent", "feedback not saved", e);
		}
	}
}
