/*
 * Injects the WebViewUtils dependency into HtmlLibraryView instances that already exist. It cannot
 * construct views, so it implements only MembersInjector. attach resolves the binding from the
 * linker, and injectMembers, which must come after attach, copies the resolved instance into the
 * view's field.
 */
package com.telmevia.brochure.galapagos.library;

import com.telmevia.brochure.galapagos.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A <code>{@link Binding}</code> implementation which will inject the dependencies of <code>{@link HtmlLibraryView}</code>
 * once they have been resolved by the <code>{@link Linker}</code>.
 *  
 */
public final class HtmlLibraryView$$InjectAdapter extends Binding<HtmlLibraryView> implements MembersInjector<HtmlLibraryView>
{
	private Binding<WebViewUtils> _webViewUtils;

	public HtmlLibraryView$$InjectAdapter()
	{
		// A null provide key and a false singleton flag register this binding for members
		// injection only, because the view constructs itself and then requests injection.
		super(null, "members/com.telmevia.brochure.galapagos.library.HtmlLibraryView", false, HtmlLibraryView.class);
	}

	@Override
	public void attach(Linker linker)
	{
		_webViewUtils = (Binding<WebViewUtils>)linker.requestBinding("com.telmevia.brochure.galapagos.web.WebViewUtils", HtmlLibraryView.class);
	}
	
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_webViewUtils);
	}
	
	@Override
	public void injectMembers(HtmlLibraryView object)
	{
		// The view's constructor calls applyViewerConfig right after injection, so this field must
		// be set by then.
		object._webViewUtils = _webViewUtils.get();
	}
}
