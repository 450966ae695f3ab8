/*
 * Dagger binding that builds HttpUrlConnectionFactory with its no-argument constructor. The
 * factory has no injected dependencies, so there is no attach or getDependencies override and get
 * performs no member injection.
 */
package com.telmevia.brochure.galapagos.net;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger-generated ProvisionBinding for HttpUrlConnectionFactory.
 */
public final class HttpUrlConnectionFactory$$InjectAdapter extends Binding<HttpUrlConnectionFactory> implements Provider<HttpUrlConnectionFactory> {

  public HttpUrlConnectionFactory$$InjectAdapter() {
    // The true argument marks the binding as singleton, matching the class's @Singleton
    // annotation.
    super("com.telmevia.brochure.galapagos.net.HttpUrlConnectionFactory", "members/com.telmevia.brochure.galapagos.net.HttpUrlConnectionFactory", true, HttpUrlConnectionFactory.class);
  }

  @Override
  public HttpUrlConnectionFactory get() {
    HttpUrlConnectionFactory result = new HttpUrlConnectionFactory();
    return result;
  }
}
