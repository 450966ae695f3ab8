/*
 * Dagger binding that supplies AuthProgressDialogFactory through its no-argument constructor.
 */
package com.telmevia.brochure.galapagos.auth;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Injection adapter
 */
public final class AuthProgressDialogFactory$$InjectAdapter extends Binding<AuthProgressDialogFactory> implements Provider<AuthProgressDialogFactory> {
  public AuthProgressDialogFactory$$InjectAdapter() {
    // The true flag makes this binding a singleton, matching the factory's @Singleton annotation.
    super("com.telmevia.brochure.galapagos.auth.AuthProgressDialogFactory", "members/com.telmevia.brochure.galapagos.auth.AuthProgressDialogFactory", true, AuthProgressDialogFactory.class);
  }

  @Override
  public AuthProgressDialogFactory get() {
    return new AuthProgressDialogFactory();
  }
}
