/*
 * Lets Dagger fill the _networkUtils field of a ConnectivityBroadcastReceiver and build one on
 * request. attach requests the NetworkUtils binding, and getDependencies reports it under member
 * injection rather than construction. Both get and injectMembers read that binding afterwards, so
 * attach must run first.
 */
package com.telmevia.brochure.galapagos.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ConnectivityBroadcastReceiver>} implementation which satisfies
 * Dagger's infrastructure requirements, including injection of the
 * {@code @Inject NetworkUtils _networkUtils} field.
 */
public final class ConnectivityBroadcastReceiver$$InjectAdapter extends Binding<ConnectivityBroadcastReceiver>
        implements Provider<ConnectivityBroadcastReceiver>, MembersInjector<ConnectivityBroadcastReceiver> {
    private Binding<NetworkUtils> _networkUtils;

    public ConnectivityBroadcastReceiver$$InjectAdapter() {
        // The false flag leaves this binding unscoped, so each get call creates a new receiver.
        super("com.telmevia.brochure.galapagos.utils.ConnectivityBroadcastReceiver",
                "members/com.telmevia.brochure.galapagos.utils.ConnectivityBroadcastReceiver",
                false, ConnectivityBroadcastReceiver.class);
    }

    @Override @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding(
                "com.telmevia.brochure.galapagos.utils.NetworkUtils", ConnectivityBroadcastReceiver.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        // Listed as a members dependency because the value is assigned to a field after
        // construction, not passed to the constructor.
        injectMembersBindings.add(_networkUtils);
    }

    @Override
    public ConnectivityBroadcastReceiver get() {
        ConnectivityBroadcastReceiver result = new ConnectivityBroadcastReceiver();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ConnectivityBroadcastReceiver object) {
        // Overwrites the field on each call, so injecting the same receiver again replaces its
        // NetworkUtils.
        object._networkUtils = _networkUtils.get();
    }
}
