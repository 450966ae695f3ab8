package com.telmevia.brochure.galapagos.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Binding{@code <NotificationHelper>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the constructor {@code NotificationHelper()}</li>
 * <li> NotificationHelper has no field injections</li>
 * <li> NotificationHelper does not implement MembersInjector
 * </ul>
 */
public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper> implements Provider<NotificationHelper> {
  /**
   * No dependencies, so there is no attach or getDependencies override; the true flag marks the
   * binding as a singleton.
   */
  public NotificationHelper$$InjectAdapter() {
    super("com.telmevia.brochure.galapagos.utils.NotificationHelper", "members/com.telmevia.brochure.galapagos.utils.NotificationHelper", true, NotificationHelper.class);
  }

  @Override
  public NotificationHelper get() {
    NotificationHelper result = new NotificationHelper();

    return result;
  }

}
