/*
 * Dagger binding that builds NetworkUtils from three other bindings. attach looks each one up by
 * its key through the linker, getDependencies reports them so the graph can link them, and get
 * calls the constructor with their current values. attach must run before get, because the three
 * fields stay null until then.
 */
package com.telmevia.brochure.galapagos.utils;

import android.app.Application;
import android.net.ConnectivityManager;

import com.telmevia.brochure.galapagos.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Binding{@code <NetworkUtils>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the constructor {@code NetworkUtils(SignalFactory, ConnectivityManager, Application)}</li>
 * <li> NetworkUtils has no field injections</li>
 * <li> NetworkUtils does not implement MembersInjector
 * </ul>
 */
public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils> implements Provider<NetworkUtils> {
  private Binding<SignalFactory> signalFactory;
  private Binding<ConnectivityManager> connectivityManager;
  private Binding<Application> app;

  public NetworkUtils$$InjectAdapter() {
    // The true argument marks the binding as a singleton, matching the class's @Singleton
    // annotation; the last argument names the class that requires the binding.
    super("com.telmevia.brochure.galapagos.utils.NetworkUtils", "members/com.telmevia.brochure.galapagos.utils.NetworkUtils", true, NetworkUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.telmevia.brochure.galapagos.signal.SignalFactory", NetworkUtils.class);
    connectivityManager = (Binding<ConnectivityManager>)linker.requestBinding("android.net.ConnectivityManager", NetworkUtils.class);
    app = (Binding<Application>)linker.requestBinding("android.app.Application", NetworkUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only getBindings is filled because NetworkUtils has no injected fields.
    getBindings.add(signalFactory);
    getBindings.add(connectivityManager);
    getBindings.add(app);
  }

  @Override
  public NetworkUtils get() {
    NetworkUtils result = new NetworkUtils(signalFactory.get(), connectivityManager.get(), app.get());

    return result;
  }

}
