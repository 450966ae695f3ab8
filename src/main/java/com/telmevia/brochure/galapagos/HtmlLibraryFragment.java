package com.telmevia.brochure.galapagos;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The library shown as a web page (assets/library/index.html) by a HtmlLibraryView, which drives
 * itself through the JavaScript API.
 */
public class HtmlLibraryFragment extends Fragment {

	/**
	 * Constructor
	 */
	public HtmlLibraryFragment() {
		// Injected in the constructor rather than on attach, so a retained instance is injected
		// only once for all the configuration changes it survives.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		// The fragment instance survives configuration changes.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout holds the HtmlLibraryView (R.id.html_library_view), which loads the page
		// once it is inflated.
		return inflater.inflate(R.layout.fragment_html_library, container, false);
	}
}
