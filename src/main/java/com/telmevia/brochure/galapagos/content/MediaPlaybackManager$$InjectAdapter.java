/*
 * Builds MediaPlaybackManager instances for the dependency graph. attach() looks up the
 * ActivityLifecycleService and MediaUtils bindings, and getDependencies() reports both of them.
 * get() calls the no-argument constructor and then injectMembers() to fill the two fields.
 * attach() must run before get() or injectMembers(), because both read the bindings it stores.
 */
package com.telmevia.brochure.galapagos.content;

import com.telmevia.brochure.galapagos.utils.ActivityLifecycleService;
import com.telmevia.brochure.galapagos.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class MediaPlaybackManager$$InjectAdapter extends Binding<MediaPlaybackManager> implements Provider<MediaPlaybackManager>, MembersInjector<MediaPlaybackManager> {
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<MediaUtils> _mediaUtils;

  public MediaPlaybackManager$$InjectAdapter() {
    // The arguments are the provide key and the members key, true for a singleton binding, and the
    // class that requires the binding.
    super("com.telmevia.brochure.galapagos.content.MediaPlaybackManager", "members/com.telmevia.brochure.galapagos.content.MediaPlaybackManager", true, MediaPlaybackManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.ActivityLifecycleService", MediaPlaybackManager.class);
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.MediaUtils", MediaPlaybackManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> set, Set<Binding<?>> set1) {
    // Both bindings go into the second set, the members-injection dependencies, because neither
    // one is a constructor argument.
    set1.add(_activityLifecycleService);
    set1.add(_mediaUtils);
  }

  @Override
  public MediaPlaybackManager get() {
    MediaPlaybackManager result = new MediaPlaybackManager();
    // The fields are assigned only after the constructor returns, so the constructor itself sees
    // only what it injected on its own.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MediaPlaybackManager object) {
    object._activityLifecycleService = _activityLifecycleService.get();
    object._mediaUtils = _mediaUtils.get();
  }
}
