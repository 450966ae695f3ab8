package com.telmevia.brochure.galapagos.utils;

import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands out the application's SharedPreferences, so tests can replace them with fakes.
 */
@Singleton
public class SharedPreferencesFactory {

	private final Context _context;

	@Inject
	public SharedPreferencesFactory(Context context) {
		_context = context;
	}

	public SharedPreferences getSharedPreferences(String name, int mode) {
		// Android returns the same instance for the same name within a process, so all callers of
		// one name share the preferences.
		return _context.getSharedPreferences(name, mode);
	}
}
