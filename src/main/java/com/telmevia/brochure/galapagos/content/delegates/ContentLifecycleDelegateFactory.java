/*
 * Builds the two concrete lifecycle delegates by passing the caller's view and settings straight
 * to their package-private constructors, which lets code outside this package obtain them. The
 * @Singleton annotation and the @Inject no-argument constructor let the injector hand out one
 * shared instance, which holds no state.
 */
package com.telmevia.brochure.galapagos.content.delegates;

import com.telmevia.brochure.galapagos.content.HtmlAssetView;
import com.telmevia.brochure.galapagos.content.LoadPriority;
import com.telmevia.brochure.galapagos.content.overlays.web.WebOverlayView;
import com.telmevia.brochure.galapagos.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentLifecycleDelegateFactory
{
	@Inject
  public ContentLifecycleDelegateFactory()
  {
  }
  
  public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(HtmlAssetView view, LoadPriority.ContentType contentType)
  {
  	return new HtmlAssetLifecycleDelegate(view, contentType);
  }
  
  /**
   * activityExecutor becomes the overlay delegate's worker executor. shouldAutoStart and
   * autoStartDelayInMs decide whether reaching Near or In View queues a load at once.
   */
  public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(WebOverlayView view, boolean shouldAutoStart, int autoStartDelayInMs, Executor activityExecutor, ActivityLifecycleService activityLifecycleService)
  {
  	return new WebOverlayLifecycleDelegate(view, shouldAutoStart, autoStartDelayInMs, activityExecutor,activityLifecycleService);
  }
}
