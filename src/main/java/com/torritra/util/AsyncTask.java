package com.torritra.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * android.os.AsyncTask with an executor of two threads, so two decodes run at once.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
	public static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2);
}
