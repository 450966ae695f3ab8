/*
 * Dagger binding that creates SectionUpdate instances and fills their injected fields. attach must
 * run first to resolve the FolioFactory binding and the members binding of BaseSectionDownload.
 * get then calls the package-private constructor and injectMembers, which sets _folioFactory and
 * then lets the BaseSectionDownload binding inject the inherited fields.
 */
package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.model.FolioFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SectionUpdate$$InjectAdapter
    extends Binding<SectionUpdate>
    implements Provider<SectionUpdate>, MembersInjector<SectionUpdate>
{
    private Binding<FolioFactory> _folioFactory;
    private Binding<BaseSectionDownload> supertype;

    public SectionUpdate$$InjectAdapter()
    {
        // Registered under both the class key and the members key, and not as a singleton, so each
        // get returns a new object.
        super("com.telmevia.brochure.galapagos.library.operation.SectionUpdate", "members/com.telmevia.brochure.galapagos.library.operation.SectionUpdate", false, SectionUpdate.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.telmevia.brochure.galapagos.model.FolioFactory", SectionUpdate.class);
        supertype = (Binding<BaseSectionDownload>) linker.requestBinding("members/com.telmevia.brochure.galapagos.library.operation.BaseSectionDownload", SectionUpdate.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Both bindings are reported only as members-injection dependencies because the
        // constructor takes no injected arguments.
        injectMembersBindings.add(_folioFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public SectionUpdate get()
    {
        SectionUpdate result = new SectionUpdate();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SectionUpdate object)
    {
        object._folioFactory = _folioFactory.get();
        supertype.injectMembers(object);
    }

}
