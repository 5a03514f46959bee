/*
 * Runs app work on the main thread or on one shared background HandlerThread, through static
 * handlers. init must be called before posting. Until init, and after stop, the handlers are null
 * and every post is silently dropped. Each posted task is wrapped so that a thrown error is logged
 * instead of propagating, and its run time is logged in milliseconds.
 */
package com.hzy.tvmao;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.hzy.tvmao.utils.LogUtil;

final public class TmAppThread {
	final
	private static int DEFAULT_DELAY = 0;
	
	private static boolean isAppThreadStarted = false;
	private static Handler sUIHandler;
	private static Handler sIRHandler;
	private static Handler sTrkHandler;
	
	public static void init() {
		// The flag makes init safe to call more than once: only the first call starts a thread.
		if(!isAppThreadStarted) {
			isAppThreadStarted = true;
			
			// bg thread
			HandlerThread thread = new HandlerThread("bkgdThread", Thread.MAX_PRIORITY);
			thread.start();
			sUIHandler = new Handler(Looper.getMainLooper());
			// The IR and tracking handlers share one looper, so their tasks run one after another
			// on the same thread, in posting order.
			sTrkHandler = new Handler(thread.getLooper());
			sIRHandler = new Handler(thread.getLooper());
		}
	}
	
	public static void stop() {
		if(isAppThreadStarted) {
			if(sIRHandler != null) {
				// Both handlers use the same looper, so this quit already stops the tracking
				// handler's thread as well.
				sIRHandler.getLooper().quit();
			}
			if(sTrkHandler != null) {
				sTrkHandler.getLooper().quit();
			}
			// Once nulled, the handlers make post skip every later task until init runs again.
			sUIHandler = null;
			sIRHandler = null;
			sTrkHandler = null;
			isAppThreadStarted = false;
		}
	}
	
	public static boolean uiThreadCheck() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}
	
	public static final void uiPost(Runnable run) {
		uiPost("UI Thread posting..", run, DEFAULT_DELAY);
	}
	
	public static final void irPost(Runnable run) {
		irPost("IR Thread posting..", run, DEFAULT_DELAY);
	}
	
	public static final void bkgdPost(Runnable run) {
		bkgdPost("TRK Thread posting..", run, DEFAULT_DELAY);
	}
	
	public static final void uiPost(Runnable run, long l) {
		post(sUIHandler, "", run, l);
	}
	
	public static final void uiPost(final String msg, Runnable run, long l) {
		post(sUIHandler, msg, run, l);
	}
	
	public static final void irPost(final String msg, Runnable run, long l) {
		post(sIRHandler, msg, run, l);
	}
	
	public static final void bkgdPost(final String msg, Runnable run, long l) {
		post(sTrkHandler, msg, run, l);
	}
	
	/**
	 * A null handler drops the task. Otherwise the task is wrapped to catch any Throwable, so one
	 * failing task does not end the looper thread. The finally block logs the elapsed time. For
	 * example, 3,500,000 ns divided by 1,000,000 gives "(3ms)".
	 */
	private static final void post(Handler h, final String msg, final Runnable run, long l) {
		if(h != null) {
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					long beg = System.nanoTime();
					try {
						run.run();
					} catch (Throwable t) {
						LogUtil.e(t.toString());
					} finally {
						LogUtil.d((msg==null ? "" : msg) + " ("+ ((System.nanoTime()-beg)/1000000) + "ms)"); 
					}
				}
			}, l);
		}
	}
}
