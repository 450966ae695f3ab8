/*
 * Runs each submitted task on one cached thread pool, which reuses idle threads and starts new
 * ones when none are free.
 */
package com.telmevia.brochure.galapagos.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BackgroundExecutor implements Executor {

	private Executor _instance;

	@Inject
	public BackgroundExecutor() {
		_instance = Executors.newCachedThreadPool();
	}

	@Override
	public void execute(Runnable runnable) {
		_instance.execute(runnable);
	}
}
