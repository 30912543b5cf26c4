package com.valbetor.friendlib;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Replacement for android.os.AsyncTask: doInBackground runs on a shared cached thread pool,
 * progress and the result are delivered on the main thread.
 */
public abstract class ValbetorAsyncTask<Params, Progress, Result> {

	/**
	 * The cached pool starts a thread whenever none is idle, so tasks run in parallel instead of
	 * queueing behind each other.
	 */
	private static final Executor EXECUTOR = Executors.newCachedThreadPool();

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Calls onPreExecute on the calling thread, then runs doInBackground on the pool. An exception
	 * from doInBackground is not caught: it ends the worker thread like any uncaught exception.
	 */
	@SafeVarargs
	public final void execute(final Params... params) {
		// This runs synchronously on the caller's thread, before doInBackground is queued.
		onPreExecute();
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Result result = doInBackground(params);
				// Posts go through one main-looper handler in order, so progress published earlier
				// is delivered before onPostExecute.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
	}

	@SuppressWarnings("unchecked")
	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	@SuppressWarnings("unchecked")
	protected void onProgressUpdate(Progress... values) {
	}

	/** Posts onProgressUpdate(values) to the main thread. */
	@SafeVarargs
	protected final void publishProgress(final Progress... values) {
		// Each call posts its own runnable, so every published value is delivered on the main
		// thread, in order.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onProgressUpdate(values);
			}
		});
	}

	protected void onPostExecute(Result result) {
	}
}
