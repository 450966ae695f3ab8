/*
 * Supplies field injection for CustomVideoControls through Dagger's binding graph. attach asks the
 * linker for the SignalFactory binding, getDependencies reports it as a members-injection
 * dependency, and injectMembers copies its value into the view's package-visible field, so attach
 * must run before injectMembers.
 */
package com.telmevia.brochure.galapagos.content.overlays;

import com.telmevia.brochure.galapagos.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CustomVideoControls$$InjectAdapter extends Binding<CustomVideoControls>
  implements MembersInjector<CustomVideoControls>
{
  private Binding<SignalFactory> _signalFactory;

  public CustomVideoControls$$InjectAdapter()
  {
    // A null provide key with a "members/" key makes this binding serve field injection only; the
    // false flag marks it as not a singleton.
    super(null, "members/com.telmevia.brochure.galapagos.content.overlays.CustomVideoControls", false, CustomVideoControls.class);
  }

  public void attach(Linker linker)
  {
    this._signalFactory = ((Binding)linker.requestBinding("com.telmevia.brochure.galapagos.signal.SignalFactory", CustomVideoControls.class));
  }

  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(this._signalFactory);
  }

  public void injectMembers(CustomVideoControls controls)
  {
    controls._signalFactory = ((SignalFactory)this._signalFactory.get());
  }
}
