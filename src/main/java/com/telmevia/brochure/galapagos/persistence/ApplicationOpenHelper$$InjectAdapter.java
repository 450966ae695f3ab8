/*
 * Dagger binding that builds the ApplicationOpenHelper singleton. attach resolves the Context,
 * UpgradeHelper and superclass-members bindings, getDependencies reports them, and get calls the
 * Context constructor before filling the injected fields. Context is a constructor dependency and
 * so goes into getBindings, while the field and superclass bindings go into injectMembersBindings.
 */
package com.telmevia.brochure.galapagos.persistence;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger-generated ProvisionBinding for ApplicationOpenHelper.
 */
public final class ApplicationOpenHelper$$InjectAdapter extends Binding<ApplicationOpenHelper> implements Provider<ApplicationOpenHelper>, MembersInjector<ApplicationOpenHelper> {
  private Binding<Context> parameter_context;
  private Binding<UpgradeHelper> field__upgradeHelper;
  private Binding<OrmLiteSqliteOpenHelper> supertype;

  public ApplicationOpenHelper$$InjectAdapter() {
    super("com.telmevia.brochure.galapagos.persistence.ApplicationOpenHelper", "members/com.telmevia.brochure.galapagos.persistence.ApplicationOpenHelper", true, ApplicationOpenHelper.class);
  }

  @Override
  public void attach(Linker linker) {
    parameter_context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationOpenHelper.class);
    field__upgradeHelper = (Binding<UpgradeHelper>) linker.requestBinding("com.telmevia.brochure.galapagos.persistence.UpgradeHelper", ApplicationOpenHelper.class);
    // The "members/" key asks only for injection of OrmLiteSqliteOpenHelper's fields into an
    // existing object; it does not ask for a new instance.
    supertype = (Binding<OrmLiteSqliteOpenHelper>) linker.requestBinding("members/com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper", ApplicationOpenHelper.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(parameter_context);
    injectMembersBindings.add(field__upgradeHelper);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ApplicationOpenHelper get() {
    // The constructor runs before injectMembers, so _upgradeHelper is still null while the
    // constructor executes.
    ApplicationOpenHelper result = new ApplicationOpenHelper(parameter_context.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ApplicationOpenHelper object) {
    object._upgradeHelper = field__upgradeHelper.get();
    // The object's own field is injected first, and the superclass members are injected after it.
    supertype.injectMembers(object);
  }
}
