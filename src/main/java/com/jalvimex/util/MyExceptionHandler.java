package com.jalvimex.util;

import android.app.Activity;
import android.util.Log;

/**
 * Logs an uncaught exception with the screen that installed the handler, then hands it on to the
 * default handler that was in place before.
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final String screen;
	private final Thread.UncaughtExceptionHandler previous;

	public MyExceptionHandler(Activity context, Class<?> c) {
		this.screen = c.getSimpleName();
		Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
		// every ActBase installs one: keep the original handler, not a chain of these
		if (prev instanceof MyExceptionHandler) prev = ((MyExceptionHandler) prev).previous;
		this.previous = prev;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("MyExceptionHandler", "Errore non gestito in " + screen, ex);
		// Handing on lets the earlier handler end the process as usual. Without one, the exception
		// is only logged.
		if (previous != null) previous.uncaughtException(thread, ex);
	}
}
