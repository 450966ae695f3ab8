package com.telmevia.brochure.galapagos.content.overlays.binding;

import android.app.Activity;
import android.view.View;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.BindableOverlay;
import com.telmevia.brochure.galapagos.foliomodel.IOverlayBinding;
import com.telmevia.brochure.galapagos.foliomodel.MatchOverlayBinding;
import com.telmevia.brochure.galapagos.foliomodel.OnEventOverlayBinding;
import com.telmevia.brochure.galapagos.foliomodel.Overlay;
import com.telmevia.brochure.galapagos.folioview.FolioActivity;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.utils.ActivityLifecycleService;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.jcip.annotations.GuardedBy;

/**
 * Runs the bindings of the overlays on screen. Overlay views register here while they are in view,
 * near or far, keyed by their article and overlay id.
 *
 * <p>An event raised by a bindable view (click, double click, enter view) schedules the actions of
 * the view's matching {@code OnEventOverlayBinding}s as tasks (see {@link OverlayActionTasks}). A
 * property change raised by a bindable view (a multi-state overlay reports its "state") is matched
 * against the {@code MatchOverlayBinding}s of the other registered views of the same article.
 *
 * <p>Tasks carry the key of the overlay that raised them, so they are cancelled when that overlay
 * unregisters. They do not start while the folio activity is paused, and all of them are cancelled
 * when another folio is set.
 */
@Singleton
public class OverlayBindingActionService {

    /**
     * A task waiting on a playing slideshow or video holds its slot until that ends, so the limit
     * is set well above the number of overlays that play at once on a page.
     */
    private static final int MAX_SIMULTANEOUS_TASKS = 10;

    private final OverlayActionTaskScheduler _scheduler;
    private final ThreadUtils _threadUtils;

    @GuardedBy("this") private final Map<String, Registration> _registrations = new HashMap<String, Registration>();
    /**
     * Last value of each property raised, keyed by overlay key and property name, so a view whose
     * match binding registers after the change is still told the result.
     */
    @GuardedBy("this") private final Map<String, String> _lastPropertyValues = new HashMap<String, String>();
    @GuardedBy("this") private Folio _currentFolio = null;

    @Inject
    public OverlayBindingActionService(BackgroundExecutor executor, ThreadUtils threadUtils,
                                       ActivityLifecycleService activityLifecycleService) {
        _scheduler = new OverlayActionTaskScheduler(executor, MAX_SIMULTANEOUS_TASKS);
        _threadUtils = threadUtils;

        // Running tasks go on; only the start of new ones waits for the reader to come back.
        activityLifecycleService.getActivityPausedSignal().add(new Signal.Handler<Activity>() {
            @Override
            public void onDispatch(Activity activity) {
                if (activity instanceof FolioActivity) {
                    _scheduler.pause();
                }
            }
        });
        activityLifecycleService.getActivityResumedSignal().add(new Signal.Handler<Activity>() {
            @Override
            public void onDispatch(Activity activity) {
                if (activity instanceof FolioActivity) {
                    _scheduler.resume();
                }
            }
        });
    }

    /**
     * Setting another folio cancels every task and forgets the views of the previous one. The
     * first folio set, and the same folio set again, change nothing.
     */
    public void setCurrentFolio(Folio folio) {
        List<Registration> dropped = null;
        synchronized (this) {
            // Comparing by identity means that a different but equal folio object still drops
            // everything.
            if (_currentFolio != null && _currentFolio != folio) {
                dropped = new ArrayList<Registration>(_registrations.values());
                _registrations.clear();
                _lastPropertyValues.clear();
            }
            _currentFolio = folio;
        }

        // The scheduler and the views are called outside the lock, which is held only while the
        // maps change.
        if (dropped != null) {
            _scheduler.cancelAll();
            for (Registration registration : dropped) {
                registration.detach();
            }
        }
    }

    /**
     * Idempotent: the lifecycle registers a view again on every move between in view, near and far.
     * A bindable view is listened to and asked to register its children; a view registered under
     * the same key by an older view replaces that one.
     */
    public void registerOverlay(Article article, Overlay overlay, View view) {
        String key = keyFor(article, overlay.id);
        Registration registration;
        Registration replaced = null;
        boolean isNew = false;

        synchronized (this) {
            registration = _registrations.get(key);
            // The same view keeps its registration, so its handlers are never added twice.
            if (registration == null || registration.view != view) {
                replaced = registration;
                registration = new Registration(article, overlay, view);
                _registrations.put(key, registration);
                isNew = true;
            }
        }

        // The old view is detached so its events no longer reach the service.
        if (replaced != null) {
            replaced.detach();
        }
        if (isNew) {
            registration.attach();
            // Only a new registration is told past values; a repeat call changes nothing there.
            applyLastPropertyValues(registration);
        }
        // Children may have been built since the last call, so they are asked every time.
        if (view instanceof IBindableOverlayView) {
            ((IBindableOverlayView) view).registerChildrenForBinding(this);
        }
    }

    /**
     * Reverses registerOverlay and cancels the tasks the overlay raised.
     */
    public void unregisterOverlay(Article article, Overlay overlay) {
        String key = keyFor(article, overlay.id);
        Registration registration;

        synchronized (this) {
            registration = _registrations.remove(key);
            // The trailing "#" keeps overlay "a" from clearing the values of overlay "ab": "x/a#"
            // is no prefix of "x/ab#state".
            String prefix = key + "#";
            for (Iterator<String> it = _lastPropertyValues.keySet().iterator(); it.hasNext();) {
                if (it.next().startsWith(prefix)) {
                    it.remove();
                }
            }
        }

        if (registration != null) {
            if (registration.view instanceof IBindableOverlayView) {
                ((IBindableOverlayView) registration.view).unregisterChildrenForBinding(this);
            }
            registration.detach();
        }
        // Cancels by key even when nothing was registered, so tasks outliving their registration
        // are still stopped.
        _scheduler.cancelTasksById(key);
    }

    /**
     * Cancels the tasks, queued or running, that the given event of the overlay raised.
     */
    public void cancelEventTasksForOverlay(Article article, OnEventOverlayBinding.Type type, String overlayId) {
        _scheduler.cancelTasksByIdAndEventType(keyFor(article, overlayId), type);
    }

    /**
     * The registered view of the overlay with that id in the article, if it can execute actions.
     */
    synchronized IOverlayActionTarget findActionTarget(Article article, String overlayId) {
        Registration registration = _registrations.get(keyFor(article, overlayId));
        if (registration != null && registration.view instanceof IOverlayActionTarget) {
            return (IOverlayActionTarget) registration.view;
        }
        return null;
    }

    void runOnUiThread(Runnable runnable) {
        _threadUtils.runOnUiThread(runnable);
    }

    private void onEvent(IBindableOverlayView.Event event) {
        if (event.view == null || event.type == null) {
            return;
        }
        Overlay source = event.view.getData();
        if (!(source instanceof BindableOverlay)) {
            return;
        }
        Article article = event.view.getArticle();
        String key = keyFor(article, source.id);

        // Every binding for this event schedules its own task, all keyed by the source so
        // unregistering it cancels them.
        for (IOverlayBinding binding : ((BindableOverlay) source).bindings) {
            if (binding instanceof OnEventOverlayBinding) {
                OnEventOverlayBinding eventBinding = (OnEventOverlayBinding) binding;
                if (eventBinding.type == event.type && eventBinding.action != null) {
                    // An action naming no target acts on the binding's target, or else on the
                    // overlay that raised the event.
                    String defaultTarget = eventBinding.target != null ? eventBinding.target : source.id;
                    OverlayActionTasks.ActionContext context =
                            new OverlayActionTasks.ActionContext(this, article, source.id, defaultTarget, event.type);
                    Runnable task = OverlayActionTasks.create(context, eventBinding.action);
                    if (task != null) {
                        DpsLog.v(DpsLogCategory.OVERLAYS, "Bindings - scheduling %s of '%s'", event.type, key);
                        _scheduler.schedule(task, key, event.type);
                    }
                }
            }
        }
    }

    private void onPropertyChange(IBindableOverlayView.PropertyChange change) {
        if (change.view == null || change.name == null) {
            return;
        }
        Article article = change.view.getArticle();
        String sourceId = change.view.getData().id;
        List<Registration> registrations;

        synchronized (this) {
            // A null value is stored too, so "known to be null" can be told from "never raised".
            _lastPropertyValues.put(keyFor(article, sourceId) + "#" + change.name, change.value);
            // A snapshot lets handleMatch run without the lock.
            registrations = new ArrayList<Registration>(_registrations.values());
        }

        String articleId = article.getId();
        for (Registration registration : registrations) {
            // Matches are only looked for in the article that raised the change.
            if (articleId.equals(registration.articleId)) {
                for (MatchOverlayBinding match : registration.getMatchBindings()) {
                    if (sourceId.equals(match.target) && change.name.equals(match.attributeToMatch)) {
                        registration.handleMatch(match, change.value);
                    }
                }
            }
        }
    }

    /**
     * Tells a newly registered view the results of the properties its match bindings watch, for
     * those raised before it registered.
     */
    private void applyLastPropertyValues(Registration registration) {
        for (MatchOverlayBinding match : registration.getMatchBindings()) {
            String propertyKey = keyFor(registration.article, match.target) + "#" + match.attributeToMatch;
            boolean isKnown;
            String value;
            synchronized (this) {
                // containsKey is needed as well as get, because a stored value may be null.
                isKnown = _lastPropertyValues.containsKey(propertyKey);
                value = _lastPropertyValues.get(propertyKey);
            }
            if (isKnown) {
                registration.handleMatch(match, value);
            }
        }
    }

    private static String keyFor(Article article, String overlayId) {
        // Article "a1" and overlay "ov7" give "a1/ov7"; its "state" property is stored under
        // "a1/ov7#state".
        return article.getId() + "/" + overlayId;
    }

    /**
     * One registered view and the handlers that listen to it while it is registered.
     */
    private final class Registration {
        final Article article;
        final String articleId;
        final Overlay overlay;
        final View view;

        /**
         * Kept as fields so detach removes the same instances that attach added.
         */
        private final Signal.Handler<IBindableOverlayView.Event> _eventHandler =
                new Signal.Handler<IBindableOverlayView.Event>() {
                    @Override
                    public void onDispatch(IBindableOverlayView.Event event) {
                        onEvent(event);
                    }
                };

        private final Signal.Handler<IBindableOverlayView.PropertyChange> _propertyChangeHandler =
                new Signal.Handler<IBindableOverlayView.PropertyChange>() {
                    @Override
                    public void onDispatch(IBindableOverlayView.PropertyChange change) {
                        onPropertyChange(change);
                    }
                };

        Registration(Article article, Overlay overlay, View view) {
            this.article = article;
            // The id is read once here and compared with later changes.
            this.articleId = article.getId();
            this.overlay = overlay;
            this.view = view;
        }

        void attach() {
            if (view instanceof IBindableOverlayView) {
                IBindableOverlayView bindable = (IBindableOverlayView) view;
                bindable.getEventSignal().add(_eventHandler);
                bindable.getPropertyChangeSignal().add(_propertyChangeHandler);
            }
        }

        void detach() {
            if (view instanceof IBindableOverlayView) {
                IBindableOverlayView bindable = (IBindableOverlayView) view;
                bindable.getEventSignal().remove(_eventHandler);
                bindable.getPropertyChangeSignal().remove(_propertyChangeHandler);
            }
        }

        /**
         * Only bindable views take part in matches.
         */
        List<MatchOverlayBinding> getMatchBindings() {
            List<MatchOverlayBinding> matches = new ArrayList<MatchOverlayBinding>();
            // The view must be able to take the result and the overlay must carry bindings;
            // otherwise the list is empty.
            if (view instanceof IBindableOverlayView && overlay instanceof BindableOverlay) {
                for (IOverlayBinding binding : ((BindableOverlay) overlay).bindings) {
                    if (binding instanceof MatchOverlayBinding) {
                        matches.add((MatchOverlayBinding) binding);
                    }
                }
            }
            return matches;
        }

        void handleMatch(MatchOverlayBinding match, String value) {
            // A null valueToMatch matches only a null value, and a set one matches only an equal
            // string.
            boolean isMatch = match.valueToMatch != null ? match.valueToMatch.equals(value) : value == null;
            ((IBindableOverlayView) view).handleMatch(match, isMatch);
        }
    }
}
