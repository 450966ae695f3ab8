/*
 * Creates and fills LibraryModel instances through Dagger. attach looks up one binding per
 * dependency through the Linker, and getDependencies reports those bindings split into constructor
 * and member groups. get builds the model from the two constructor bindings and then hands it to
 * injectMembers. attach has to run before get or injectMembers, because every binding field stays
 * null until it does.
 */
package com.telmevia.brochure.galapagos.library.model;

import com.telmevia.brochure.galapagos.auth.AuthenticationProvider;
import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.library.operation.OperationFactory;
import com.telmevia.brochure.galapagos.model.FolioFactory;
import com.telmevia.brochure.galapagos.persistence.PersistenceManager;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider} implementation to get or create new instances of the class. Binding keys correspond
 * to individual classes, which are then used to generate specific {@code javax.inject.Provider} instances capable of
 * generating instances compatible with the declared field types.
 */
public final class LibraryModel$$InjectAdapter extends Binding<LibraryModel> implements Provider<LibraryModel>, MembersInjector<LibraryModel>
{
    private Binding<SignalFactory> signalFactoryBinding;
    private Binding<AuthenticationProvider> authenticationProviderBinding;
    private Binding<PersistenceManager> persistenceManagerBinding;
    private Binding<OperationFactory> operationFactoryBinding;
    private Binding<BackgroundExecutor> executorBinding;
    /**
     * Resolves the same SignalFactory key as signalFactoryBinding; this one fills the
     * _signalFactory field, while the other one feeds the constructor argument.
     */
    private Binding<SignalFactory> signalFactoryFieldBinding;
    private Binding<FolioFactory> folioFactoryBinding;
    private Binding<SettingsService> settingsServiceBinding;

    public LibraryModel$$InjectAdapter()
    {
        // Passes the provide key, the members-injection key, a singleton flag set to true to match
        // the @Singleton on LibraryModel, and the class named as the requester.
        super("com.telmevia.brochure.galapagos.library.model.LibraryModel", 
              "members/com.telmevia.brochure.galapagos.library.model.LibraryModel", 
              true, 
              LibraryModel.class);
    }

	/**
	 * Used internally to link bindings/providers together.
	 */
    @Override
    public void attach(Linker linker)
    {
        // Each request names LibraryModel as the requester, and each cast is unchecked because
        // requestBinding returns an untyped Binding.
        signalFactoryBinding = (Binding<SignalFactory>)linker.requestBinding("com.telmevia.brochure.galapagos.signal.SignalFactory", LibraryModel.class);
        authenticationProviderBinding = (Binding<AuthenticationProvider>)linker.requestBinding(
                                                                               "com.telmevia.brochure.galapagos.auth.AuthenticationProvider",
                                                                               LibraryModel.class);
        persistenceManagerBinding = (Binding<PersistenceManager>)linker.requestBinding(
                                                                         "com.telmevia.brochure.galapagos.persistence.PersistenceManager",
                                                                         LibraryModel.class);
        operationFactoryBinding = (Binding<OperationFactory>)linker.requestBinding("com.telmevia.brochure.galapagos.library.operation.OperationFactory", LibraryModel.class);
        executorBinding = (Binding<BackgroundExecutor>)linker.requestBinding("com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor", LibraryModel.class);
        signalFactoryFieldBinding = (Binding<SignalFactory>)linker.requestBinding("com.telmevia.brochure.galapagos.signal.SignalFactory", LibraryModel.class);
        folioFactoryBinding = (Binding<FolioFactory>)linker.requestBinding("com.telmevia.brochure.galapagos.model.FolioFactory", LibraryModel.class);
        settingsServiceBinding = (Binding<SettingsService>)linker.requestBinding("com.telmevia.brochure.galapagos.configuration.SettingsService", LibraryModel.class);
    }

	/**
	 * Registers any possible injectable constructor arguments so that bindings can be expanded.
	 */
    @Override
    public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> memberBindings)
    {
        // Only the two constructor arguments go into injectedBindings; the six field bindings go
        // into memberBindings below.
        injectedBindings.add(signalFactoryBinding);
        injectedBindings.add(authenticationProviderBinding);
        memberBindings.add(persistenceManagerBinding);
        memberBindings.add(operationFactoryBinding);
        memberBindings.add(executorBinding);
        memberBindings.add(signalFactoryFieldBinding);
        memberBindings.add(folioFactoryBinding);
        memberBindings.add(settingsServiceBinding);
    }

	/**
	 * Returns a fully injected instance of the class.
	 */
    @Override
    public LibraryModel get()
    {
        // The constructor gets its two dependencies directly, so fields such as _executor stay
        // null until injectMembers runs on the next line.
        LibraryModel localLibraryModel = new LibraryModel(signalFactoryBinding.get(), authenticationProviderBinding.get());
        injectMembers(localLibraryModel);
        return localLibraryModel;
    }

	/**
	 * Injects any members not specified in the constructor.
	 */
    @Override
    public void injectMembers(LibraryModel instance)
    {
        // Writes LibraryModel's package-private fields directly, which only works while this
        // adapter stays in LibraryModel's package.
        instance._persistenceManager = persistenceManagerBinding.get();
        instance._operationFactory = operationFactoryBinding.get();
        instance._executor = executorBinding.get();
        instance._signalFactory = signalFactoryFieldBinding.get();
        instance._folioFactory = folioFactoryBinding.get();
        instance._settingsService = settingsServiceBinding.get();
    }
}
