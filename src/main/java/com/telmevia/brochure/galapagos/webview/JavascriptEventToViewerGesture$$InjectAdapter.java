/*
 * Dagger members-injection binding that fills JavascriptEventToViewerGesture's gesture-detector
 * field, and attach must run before injectMembers because the field binding is only resolved
 * there.
 */
package com.telmevia.brochure.galapagos.webview;

import com.telmevia.brochure.galapagos.folioview.gesture.FolioViewGestureDetector;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of JavascriptEventToViewerGesture
 *
 */
public final class JavascriptEventToViewerGesture$$InjectAdapter extends Binding<JavascriptEventToViewerGesture> implements MembersInjector<JavascriptEventToViewerGesture> {
  /**
   * Resolved in attach and stays null until the linker has called it.
   */
  private Binding<FolioViewGestureDetector> _centralGestureDetector;
  
  public JavascriptEventToViewerGesture$$InjectAdapter() {
    // The null provide key with a "members/" key marks this adapter as field injection only, and
    // the false flag means it is not a singleton.
    super(null, "members/com.telmevia.brochure.galapagos.webview.JavascriptEventToViewerGesture", false, JavascriptEventToViewerGesture.class);
  }

  /**
   * Links to injected instances
   */
  @Override
  public void attach(Linker linker) {
    // The key is the detector's fully qualified class name, and JavascriptEventToViewerGesture is
    // named as the requester.
    _centralGestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.telmevia.brochure.galapagos.folioview.gesture.FolioViewGestureDetector", JavascriptEventToViewerGesture.class);
  }

  /**
   * Adds bindings that should be satisfied
   */
  @Override
  public void getDependencies(Set<Binding<?>> objectGraph, Set<Binding<?>> classesToInject) {
    // Reports the detector binding so the graph can check and link it as a dependency.
    classesToInject.add(_centralGestureDetector);
  }

  /**
   * Injects values when requested
   */
  @Override
  public void injectMembers(JavascriptEventToViewerGesture object) {
    // Takes whatever instance the detector binding provides at injection time.
    object._centralGestureDetector = _centralGestureDetector.get();
  }


}
