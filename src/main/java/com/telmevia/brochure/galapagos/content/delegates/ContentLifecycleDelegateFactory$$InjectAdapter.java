package com.telmevia.brochure.galapagos.content.delegates;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<ContentLifecycleDelegateFactory>} implementation which satisfies JIT
 * bindings for classes with {@code @Inject}-annotated constructors. Note that
 * JIT bindings should be strongly referenced by only one other binding.
 */
public final class ContentLifecycleDelegateFactory$$InjectAdapter extends Binding<ContentLifecycleDelegateFactory>
    implements Provider<ContentLifecycleDelegateFactory> {

  public ContentLifecycleDelegateFactory$$InjectAdapter() {
    super("com.telmevia.brochure.galapagos.content.delegates.ContentLifecycleDelegateFactory", "members/com.telmevia.brochure.galapagos.content.delegates.ContentLifecycleDelegateFactory", true, ContentLifecycleDelegateFactory.class);
  }

  /**
   * Returns a fully-initialized instance of {@code ContentLifecycleDelegateFactory}.
   */
  @Override
  public ContentLifecycleDelegateFactory get() {
    // The constructor takes no dependencies, so there is nothing to attach before creating the
    // instance.
    return new ContentLifecycleDelegateFactory();
  }

}
