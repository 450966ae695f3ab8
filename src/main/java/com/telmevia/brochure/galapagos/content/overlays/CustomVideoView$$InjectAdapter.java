/*
 * Supplies field injection for CustomVideoView. attach resolves the SignalFactory and MediaUtils
 * bindings from the linker, getDependencies lists both as members-injection dependencies, and
 * injectMembers assigns their current values to the view's package-visible fields. attach must run
 * before injectMembers, because the binding fields stay null until then.
 */
package com.telmevia.brochure.galapagos.content.overlays;

import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CustomVideoView$$InjectAdapter extends Binding<CustomVideoView>
  implements MembersInjector<CustomVideoView>
{
  private Binding<MediaUtils> _mediaUtils;
  private Binding<SignalFactory> _signalFactory;

  public CustomVideoView$$InjectAdapter()
  {
    super(null, "members/com.telmevia.brochure.galapagos.content.overlays.CustomVideoView", false, CustomVideoView.class);
  }

  public void attach(Linker linker)
  {
    this._signalFactory = ((Binding)linker.requestBinding("com.telmevia.brochure.galapagos.signal.SignalFactory", CustomVideoView.class));
    this._mediaUtils = ((Binding)linker.requestBinding("com.telmevia.brochure.galapagos.utils.MediaUtils", CustomVideoView.class));
  }

  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(this._signalFactory);
    injectMembersBindings.add(this._mediaUtils);
  }

  /**
   * CustomVideoView reads both fields in its constructor right after injection, so both must be
   * assigned here.
   */
  public void injectMembers(CustomVideoView view)
  {
    view._signalFactory = ((SignalFactory)this._signalFactory.get());
    view._mediaUtils = ((MediaUtils)this._mediaUtils.get());
  }
}
