package com.telmevia.brochure.galapagos.entitlement;

import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.DeviceUtils;
import com.telmevia.brochure.galapagos.utils.HttpUtils;
import com.telmevia.brochure.galapagos.utils.SharedPreferencesFactory;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger adapter for {@link EntitlementService}.
 * Used to instantiate the {@link EntitlementService} class when needed for injection.
 * The @Inject annotated fields of the class get a dependency to each of the fields (except for _signalFactory,
 * _backgroundExecutor and _sharedPreferencesFactory because those are passed to the constructor which itself is injected).
 */
public final class EntitlementService$$InjectAdapter extends Binding<EntitlementService> implements Provider<EntitlementService>, MembersInjector<EntitlementService> {
    private Binding<SignalFactory> parameter_signalFactory;
	private Binding<BackgroundExecutor> parameter_backgroundExecutor;
	private Binding<SharedPreferencesFactory> parameter_sharedPrefsFactory;
	private Binding<HttpUtils> field__httpUtils;
	private Binding<SettingsService> field__settingsService;
	private Binding<EntitlementXmlParser> field__xmlParser;
	private Binding<DeviceUtils> field__deviceUtils;
	private Binding<DirectEntitlementService> field__directEntitlementService;

	public EntitlementService$$InjectAdapter() {
		// The first key is used for get(), the second for injectMembers(). The true flag makes the
		// binding a singleton, matching @Singleton on the class.
		super("com.telmevia.brochure.galapagos.entitlement.EntitlementService", "members/com.telmevia.brochure.galapagos.entitlement.EntitlementService", true, EntitlementService.class);
	}

    /**
     * Initializes the parameter_* fields to be used when invoking {@link #get()},
     * and initializes the field__* values to be used when invoking {@link #injectMembers}.
     */
    @SuppressWarnings("unchecked")
	@Override
	public void attach(final Linker linker) {
	    // Each key must be the fully qualified class name of the bound type. Renaming or moving a
	    // type without updating its string breaks linking.
	    parameter_signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.telmevia.brochure.galapagos.signal.SignalFactory", EntitlementService.class);
        parameter_backgroundExecutor = (Binding<BackgroundExecutor>)linker.requestBinding("com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor", EntitlementService.class);
        parameter_sharedPrefsFactory = (Binding<SharedPreferencesFactory>)linker.requestBinding("com.telmevia.brochure.galapagos.utils.SharedPreferencesFactory", EntitlementService.class);
		field__httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.telmevia.brochure.galapagos.utils.HttpUtils", EntitlementService.class);
		field__settingsService = (Binding<SettingsService>)linker.requestBinding("com.telmevia.brochure.galapagos.configuration.SettingsService", EntitlementService.class);
		field__xmlParser = (Binding<EntitlementXmlParser>)linker.requestBinding("com.telmevia.brochure.galapagos.entitlement.EntitlementXmlParser", EntitlementService.class);
		field__deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.telmevia.brochure.galapagos.utils.DeviceUtils", EntitlementService.class);
		field__directEntitlementService = (Binding<DirectEntitlementService>)linker.requestBinding("com.telmevia.brochure.galapagos.entitlement.DirectEntitlementService", EntitlementService.class);
    }

    /**
     * Adds the parameter_* bindings to the dependencies parameters so they can be retrieved
     * and reused when invoking {@link #get()}. Adds all the field__* values to the member dependencies set, so they
     * can be retrieved and reused when invoking {@link #injectMembers} later.
     */
	@Override
	public void getDependencies(final Set<Binding<?>> dependencySet, final Set<Binding<?>> memberDependencySet) {
	    // Constructor bindings go in dependencySet and field bindings in memberDependencySet. This
	    // mirrors the split between get() and injectMembers().
	    dependencySet.add(parameter_signalFactory);
	    dependencySet.add(parameter_backgroundExecutor);
	    dependencySet.add(parameter_sharedPrefsFactory);
		memberDependencySet.add(field__httpUtils);
		memberDependencySet.add(field__settingsService);
		memberDependencySet.add(field__xmlParser);
		memberDependencySet.add(field__deviceUtils);
		memberDependencySet.add(field__directEntitlementService);
	}

    /**
     * Instantiates an {@link EntitlementService} object that can be used when injection is needed.
     */
	@Override
	public EntitlementService get() {
		// Constructor arguments must stay in this order: signal factory, executor, preferences
		// factory. Any change to the EntitlementService constructor has to be matched here.
		final EntitlementService result = new EntitlementService(parameter_signalFactory.get(), parameter_backgroundExecutor.get(), parameter_sharedPrefsFactory.get());
		// Field injection runs only after the constructor returns, so the constructor must not use
		// _httpUtils, _settingsService, _xmlParser, _deviceUtils or _directEntitlementService.
		injectMembers(result);
		return result;
	}

    /**
     * Given an instance of the given class, populates its dependencies using the field-injection technique
     * (i.e. on fields annotated with @Inject).
     */
	@Override
	public void injectMembers(final EntitlementService object) {
		object._httpUtils = field__httpUtils.get();
		object._settingsService = field__settingsService.get();
		object._xmlParser = field__xmlParser.get();
		object._deviceUtils = field__deviceUtils.get();
		object._directEntitlementService = field__directEntitlementService.get();
	}
}
