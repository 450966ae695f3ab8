/*
 * Dagger binding that builds DirectEntitlementParser through its no-argument constructor and then
 * passes it to the members binding for BaseXmlParser, which is requested in attach. attach must
 * run before get or injectMembers, because supertype stays null until then.
 */
package com.telmevia.brochure.galapagos.entitlement;

import com.telmevia.brochure.galapagos.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@link DirectEntitlementParser}.
 */
public final class DirectEntitlementParser$$InjectAdapter extends Binding<DirectEntitlementParser> implements Provider<DirectEntitlementParser>, MembersInjector<DirectEntitlementParser> {

	private Binding<BaseXmlParser> supertype;

	public DirectEntitlementParser$$InjectAdapter() {
		super ("com.telmevia.brochure.galapagos.entitlement.DirectEntitlementParser", "members/com.telmevia.brochure.galapagos.entitlement.DirectEntitlementParser", true, DirectEntitlementParser.class);
	}

	@SuppressWarnings ("unchecked")
	@Override
	public void attach(Linker linker) {
		supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.telmevia.brochure.galapagos.utils.BaseXmlParser", DirectEntitlementParser.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
		// The superclass binding is only a members-injection dependency, so nothing is added to
		// the get set.
		injectMembers.add(supertype);
	}

	@Override
	public DirectEntitlementParser get() {
		DirectEntitlementParser result = new DirectEntitlementParser();
		// Because get constructs and then injects, the parser it returns already has its
		// superclass members injected.
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(DirectEntitlementParser object) {
		supertype.injectMembers(object);
	}
}
