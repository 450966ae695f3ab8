package com.telmevia.brochure.galapagos.content.overlays;

import com.telmevia.brochure.galapagos.content.RendererFactory;
import com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils;
import com.telmevia.brochure.galapagos.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A <code>{@link dagger.internal.Binding}</code> implementation which injects the
 * necessary dependencies for {@link com.telmevia.brochure.galapagos.content.overlays.ImagePanOverlayView}.
 *
 * @generated
 */
public final class ImagePanOverlayView$$InjectAdapter extends Binding<ImagePanOverlayView>
	implements MembersInjector<ImagePanOverlayView>
{
	private Binding<ViewFactory> _viewFactory;
	private Binding<FolioViewUtils> _folioViewUtils;
	private Binding<RendererFactory> _rendererFactory;

	public ImagePanOverlayView$$InjectAdapter()
	{
		super(null, "members/com.telmevia.brochure.galapagos.content.overlays.ImagePanOverlayView",
			  false, ImagePanOverlayView.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker)
	{
		_viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.factories.ViewFactory",
											 ImagePanOverlayView.class);

		_folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils",
												ImagePanOverlayView.class);

		_rendererFactory = (Binding<RendererFactory>) linker.requestBinding(
				"com.telmevia.brochure.galapagos.content.RendererFactory", ImagePanOverlayView.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_viewFactory);
		injectMembersBindings.add(_folioViewUtils);
		injectMembersBindings.add(_rendererFactory);
	}

	@Override
	public void injectMembers(ImagePanOverlayView object)
	{
		object._viewFactory = _viewFactory.get();
		object._folioViewUtils = _folioViewUtils.get();
		object._rendererFactory = _rendererFactory.get();
	}
}
