/*
 * Builds folio views: a 2D scroll view and a drawer layout inflated from layout resources, and an
 * article view constructed directly. Inflation passes a null parent, so each returned root is
 * unattached and the caller must add it.
 */
package com.telmevia.brochure.galapagos.utils.factories;

import android.content.Context;
import android.view.LayoutInflater;

import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.folioview.toc.TocListView;
import com.telmevia.brochure.galapagos.folioview.view.ArticleView;
import com.telmevia.brochure.galapagos.folioview.view.FolioDrawerLayout;
import com.telmevia.brochure.galapagos.folioview.view.ScrollView2D;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewFactory {
	@Inject
	public ViewFactory() {
	}

	public ScrollView2D createScrollView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout's root element must be a ScrollView2D, or this cast throws
		// ClassCastException.
		ScrollView2D scrollView = (ScrollView2D) inflater.inflate(R.layout.view_scrollview2d, null);
		return scrollView;
	}

	public ArticleView createArticleView(Context context) {
		return new ArticleView(context);
	}

	@SuppressWarnings("deprecation")
	public FolioDrawerLayout createFolioView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FolioDrawerLayout mainDrawerLayout = (FolioDrawerLayout) inflater.inflate(R.layout.activity_folio_view, null);
		//give the TOC list view a reference to its drawer layout
		TocListView tocListView = (TocListView)mainDrawerLayout.findViewById(R.id.toc_listview);
		// Done before returning, so callers get a layout whose TOC list already knows its drawer;
		// the layout must contain toc_listview.
		tocListView.setDrawerLayout(mainDrawerLayout);
		return mainDrawerLayout;
	}
}
