/*
 * Dagger binding that creates DirectEntitlementService by constructor injection. attach resolves
 * five bindings by key, getDependencies reports all of them as constructor dependencies, and get
 * takes an instance from each and passes them to the constructor. attach must run first, since
 * every field stays null until it does. No members injection is done here.
 */
package com.telmevia.brochure.galapagos.entitlement;

import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.DeviceUtils;
import com.telmevia.brochure.galapagos.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@link DirectEntitlementService}.
 */
public final class DirectEntitlementService$$InjectAdapter extends Binding<DirectEntitlementService> implements Provider<DirectEntitlementService> {

	private Binding<SignalFactory> signalFactory;
	private Binding<HttpUtils> httpUtils;
	private Binding<SettingsService> settingsService;
	private Binding<DeviceUtils> deviceUtils;
	private Binding<DirectEntitlementParser> xmlParser;

	public DirectEntitlementService$$InjectAdapter() {
		super ("com.telmevia.brochure.galapagos.entitlement.DirectEntitlementService", "members/com.telmevia.brochure.galapagos.entitlement.DirectEntitlementService", true, DirectEntitlementService.class);
	}

	@Override
	public void attach(Linker linker) {
		// The keys are plain fully qualified class names with no "members/" prefix, because these
		// are instances to provide rather than objects to inject into.
		signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.signal.SignalFactory", DirectEntitlementService.class);
		httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.HttpUtils", DirectEntitlementService.class);
		settingsService = (Binding<SettingsService>) linker.requestBinding("com.telmevia.brochure.galapagos.configuration.SettingsService", DirectEntitlementService.class);
		deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.telmevia.brochure.galapagos.utils.DeviceUtils", DirectEntitlementService.class);
		xmlParser = (Binding<DirectEntitlementParser>) linker.requestBinding("com.telmevia.brochure.galapagos.entitlement.DirectEntitlementParser", DirectEntitlementService.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
		// All five bindings go into the get set and none into injectMembers, since the service
		// receives everything through its constructor.
		get.add(signalFactory);
		get.add(httpUtils);
		get.add(settingsService);
		get.add(deviceUtils);
		get.add(xmlParser);
	}

	@Override
	public DirectEntitlementService get() {
		// The argument order must match the constructor's parameters: signal factory, HTTP
		// utilities, settings, device utilities, then parser.
		return new DirectEntitlementService(signalFactory.get(), httpUtils.get(), settingsService.get(), deviceUtils.get(), xmlParser.get());
	}
}
