/*
 * Supplies TrackerService instances to the Dagger object graph and fills their five injected
 * fields. The linker first calls attach to resolve one binding per dependency, and getDependencies
 * then reports those bindings so the graph can check them. After that, get builds an instance with
 * the no-argument constructor and hands it to injectMembers, which copies each binding's current
 * value into the matching package-visible field. Calling get or injectMembers before attach would
 * fail, because the binding fields are still null.
 */
package com.telmevia.brochure.galapagos.analytics;

import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.DeviceUtils;
import com.telmevia.brochure.galapagos.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/** Dagger Adapter for TrackerService. */
public final class TrackerService$$InjectAdapter extends Binding<TrackerService> implements Provider<TrackerService>, MembersInjector<TrackerService>
{
    /**
     * One binding per injected field of TrackerService; each is set only in attach.
     */
    private Binding<SettingsService> _settingsService;
    private Binding<SignalFactory> _signalFactory;
    private Binding<OmnitureTracker> _defaultTracker;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<NetworkUtils> _networkUtils;

    public TrackerService$$InjectAdapter()
    {
        // The arguments are the provide key, the members-injection key, the singleton flag (true,
        // matching @Singleton on TrackerService) and the class that needs them.
        super("com.telmevia.brochure.galapagos.analytics.TrackerService", "members/com.telmevia.brochure.galapagos.analytics.TrackerService", true, TrackerService.class);
    }

    @Override
    public void attach(Linker linker)
    {
        // Bindings are looked up by fully qualified type name, and TrackerService.class is
        // recorded as the requester for error reporting.
        _settingsService = (Binding<SettingsService>)linker.requestBinding("com.telmevia.brochure.galapagos.configuration.SettingsService", TrackerService.class);
        _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.telmevia.brochure.galapagos.signal.SignalFactory", TrackerService.class);
        _defaultTracker = (Binding<OmnitureTracker>)linker.requestBinding("com.telmevia.brochure.galapagos.analytics.OmnitureTracker", TrackerService.class);
        _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.telmevia.brochure.galapagos.utils.DeviceUtils", TrackerService.class);
        _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.telmevia.brochure.galapagos.utils.NetworkUtils", TrackerService.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // All five are added to the members-injection set and none to the get set, because they
        // are field dependencies and the constructor takes no arguments.
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_defaultTracker);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_networkUtils);
    }

    @Override
    public TrackerService get()
    {
        // Fields are assigned only after the constructor returns, so TrackerService's constructor
        // cannot use them.
        final TrackerService trackerService = new TrackerService();
        injectMembers(trackerService);
        return trackerService;
    }

    @Override
    public void injectMembers(TrackerService object)
    {
        // Each get() returns the binding's instance at injection time; the order of these
        // assignments does not matter to the shown code.
        object._settingsService = _settingsService.get();
        object._signalFactory = _signalFactory.get();
        object._defaultTracker = _defaultTracker.get();
        object._deviceUtils = _deviceUtils.get();
        object._networkUtils = _networkUtils.get();
    }
}
