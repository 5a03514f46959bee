// Stand-in for the Kookong SDK's control base class (not served): a CtrlHttpTask runs its
// doInBackground on a worker thread and hands the result, with its task key, to the listener on
// the main thread.
package com.hzy.tvmao.control;

import android.os.Handler;
import android.os.Looper;

import com.hzy.tvmao.control.bean.ControlResponseBean;

public class BaseControl {

	public interface IControlListener {
		void onResult(String taskKey, ControlResponseBean response);
	}

	public abstract static class CtrlHttpTask {
		private final IControlListener listener;
		private final String taskKey;

		public CtrlHttpTask(IControlListener listener, String taskKey) {
			this.listener = listener;
			this.taskKey = taskKey;
		}

		protected abstract ControlResponseBean doInBackground();

		public void exec() {
			final Handler main = new Handler(Looper.getMainLooper());
			new Thread(taskKey) {
				@Override
				public void run() {
					ControlResponseBean result = null;
					try {
						result = doInBackground();
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
					final ControlResponseBean delivered = result;
					main.post(new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								listener.onResult(taskKey, delivered);
							}
						}
					});
				}
			}.start();
		}
	}
}
