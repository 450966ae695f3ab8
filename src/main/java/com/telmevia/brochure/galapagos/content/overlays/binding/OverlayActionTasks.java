package com.telmevia.brochure.galapagos.content.overlays.binding;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.BaseOverlayAction;
import com.telmevia.brochure.galapagos.foliomodel.OnEventOverlayBinding;
import com.telmevia.brochure.galapagos.foliomodel.OpenLinkAction;
import com.telmevia.brochure.galapagos.foliomodel.OverlayAction;
import com.telmevia.brochure.galapagos.foliomodel.OverlayActionGroup;
import com.telmevia.brochure.galapagos.foliomodel.PlaySlideshowOverlayAction;
import com.telmevia.brochure.galapagos.foliomodel.SleepOverlayAction;
import com.telmevia.brochure.galapagos.foliomodel.parser.OverlayType;
import com.telmevia.brochure.galapagos.folioview.controller.NavigationController;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.utils.AlertUtils;
import com.telmevia.brochure.galapagos.utils.ExternalIntentHandler;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;

/**
 * The tasks that carry out the actions of overlay bindings, one per action. They run on the
 * scheduler's threads and may block.
 *
 * <ul>
 * <li>An action with a target is handed to the registered view of that overlay, and the task waits
 * until the view reports it done. If the view cancels it, the rest of the chain is dropped.</li>
 * <li>A sleep waits.</li>
 * <li>A sequence group runs its actions in order; a parallel group runs them at once and waits for
 * all of them.</li>
 * <li>An open link action navigates within the folio or leaves it.</li>
 * </ul>
 *
 * <p>Each action runs loopCount times, forever when negative, until the task is interrupted.
 */
public final class OverlayActionTasks {

    private OverlayActionTasks() {
    }

    /**
     * Builds the task for one action, or null for an action of no known kind.
     */
    static ActionTask create(ActionContext context, BaseOverlayAction action) {
        // OverlayAction is tested last, so an action of any kind above that is also an
        // OverlayAction gets its own task and is never handed to a target.
        if (action instanceof OverlayActionGroup) {
            OverlayActionGroup group = (OverlayActionGroup) action;
            if (group.type == OverlayActionGroup.Type.PARALLEL) {
                return new ParallelActionTask(context, group);
            }
            return new SequenceActionTask(context, group);
        } else if (action instanceof SleepOverlayAction) {
            return new SleepActionTask(context, (SleepOverlayAction) action);
        } else if (action instanceof OpenLinkAction) {
            return new OpenLinkActionTask(context, (OpenLinkAction) action);
        } else if (action instanceof OverlayAction) {
            return new TargetActionTask(context, (OverlayAction) action);
        }
        DpsLog.w(DpsLogCategory.OVERLAYS, "Bindings - no task for action %s", action);
        return null;
    }

    /**
     * What every task of one chain shares: the service that finds targets, the overlay that raised
     * the event, the target of actions naming none, and the event.
     */
    static final class ActionContext {
        final OverlayBindingActionService service;
        final Article article;
        final String sourceOverlayId;
        final String defaultTargetId;
        final OnEventOverlayBinding.Type event;

        ActionContext(OverlayBindingActionService service, Article article, String sourceOverlayId,
                      String defaultTargetId, OnEventOverlayBinding.Type event) {
            this.service = service;
            this.article = article;
            this.sourceOverlayId = sourceOverlayId;
            this.defaultTargetId = defaultTargetId;
            this.event = event;
        }
    }

    /**
     * Raised inside a chain when a target cancels its action.
     */
    private static final class ActionCancelledException extends Exception {
    }

    abstract static class ActionTask implements Runnable {
        final ActionContext _context;
        final BaseOverlayAction _action;

        ActionTask(ActionContext context, BaseOverlayAction action) {
            _context = context;
            _action = action;
        }

        @Override
        public void run() {
            try {
                // Both exceptions stop here, so when this task is run directly they end it
                // quietly; inside a parallel branch they end only that branch.
                perform();
            } catch (InterruptedException e) {
                DpsLog.v(DpsLogCategory.OVERLAYS, "Bindings - task of '%s' interrupted", _context.sourceOverlayId);
                // The interrupt flag is restored so the thread's owner, such as the FutureTask of
                // a parallel branch, still sees it.
                Thread.currentThread().interrupt();
            } catch (ActionCancelledException e) {
                DpsLog.v(DpsLogCategory.OVERLAYS, "Bindings - task of '%s' cancelled by its target",
                        _context.sourceOverlayId);
            }
        }

        void perform() throws InterruptedException, ActionCancelledException {
            int loopCount = getLoopCount();
            // A negative count loops until interrupted and zero runs no pass. The flag is checked
            // only between passes, so a pass that returns at once, such as a missing target or a
            // zero sleep, spins and logs until interrupted.
            for (int i = 0; loopCount < 0 || i < loopCount; i++) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                performOnce();
            }
        }

        int getLoopCount() {
            return _action.loopCount;
        }

        abstract void performOnce() throws InterruptedException, ActionCancelledException;
    }

    /**
     * Hands the action to the registered view of its target on the UI thread and waits for the
     * view to complete it. A target that is not registered is skipped.
     */
    static class TargetActionTask extends ActionTask {
        TargetActionTask(ActionContext context, OverlayAction action) {
            super(context, action);
        }

        /**
         * A slideshow counts its own loops.
         */
        @Override
        int getLoopCount() {
            // A slideshow gets one pass, since the view repeats it itself; any other target action
            // is handed over loopCount times.
            return _action instanceof PlaySlideshowOverlayAction ? 1 : _action.loopCount;
        }

        @Override
        void performOnce() throws InterruptedException, ActionCancelledException {
            final OverlayAction action = (OverlayAction) _action;
            // An action naming no target falls back to the chain's default target.
            String targetId = action.target != null ? action.target : _context.defaultTargetId;
            final IOverlayActionTarget target = _context.service.findActionTarget(_context.article, targetId);
            if (target == null) {
                DpsLog.w(DpsLogCategory.OVERLAYS, "Bindings - no target '%s' for %s of '%s'", targetId,
                        action.getClass().getSimpleName(), _context.sourceOverlayId);
                return;
            }

            // The latch opens only once, so each pass gets a fresh delegate.
            final WaitingDelegate delegate = new WaitingDelegate();
            _context.service.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    target.executeAction(action, delegate, _context.event);
                }
            });
            // Blocks until the view calls done or cancel; if it calls neither, this task keeps its
            // thread until interrupted.
            delegate.await();
        }
    }

    /**
     * Released by the first done or cancel; later calls, for a task already gone, change nothing.
     */
    private static final class WaitingDelegate implements IOverlayActionTarget.ExecutionDelegate {
        private final CountDownLatch _latch = new CountDownLatch(1);
        private volatile boolean _isCancelled = false;

        @Override
        public void done() {
            _latch.countDown();
        }

        @Override
        public void cancel() {
            // A cancel after done leaves the flag unset, so an action already completed is not
            // reported as cancelled.
            if (_latch.getCount() > 0) {
                _isCancelled = true;
            }
            _latch.countDown();
        }

        void await() throws InterruptedException, ActionCancelledException {
            _latch.await();
            if (_isCancelled) {
                throw new ActionCancelledException();
            }
        }
    }

    static class SleepActionTask extends ActionTask {
        SleepActionTask(ActionContext context, SleepOverlayAction action) {
            super(context, action);
        }

        @Override
        void performOnce() throws InterruptedException {
            int timeInMs = ((SleepOverlayAction) _action).timeInMs;
            // A time of zero or less still counts as a pass but does not wait.
            if (timeInMs > 0) {
                Thread.sleep(timeInMs);
            }
        }
    }

    static class SequenceActionTask extends ActionTask {
        SequenceActionTask(ActionContext context, OverlayActionGroup group) {
            super(context, group);
        }

        @Override
        void performOnce() throws InterruptedException, ActionCancelledException {
            List<BaseOverlayAction> actions = ((OverlayActionGroup) _action).actions;
            // A group with no action list makes an empty pass.
            if (actions != null) {
                for (BaseOverlayAction child : actions) {
                    ActionTask task = create(_context, child);
                    if (task != null) {
                        // perform, not run, is called so the child's own loop count applies and
                        // its cancel or interrupt propagates, ending this group, every enclosing
                        // group and the whole chain.
                        task.perform();
                    }
                }
            }
        }
    }

    /**
     * Runs each action of the group on the background executor and waits for all of them. A
     * cancelled action ends only its own branch; an interrupt cancels every branch.
     */
    public static class ParallelActionTask extends ActionTask {
        @Inject
        BackgroundExecutor _executor;

        ParallelActionTask(ActionContext context, OverlayActionGroup group) {
            super(context, group);
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }

        @Override
        void performOnce() throws InterruptedException {
            List<BaseOverlayAction> actions = ((OverlayActionGroup) _action).actions;
            if (actions == null) {
                return;
            }

            List<FutureTask<Void>> branches = new ArrayList<FutureTask<Void>>();
            for (BaseOverlayAction child : actions) {
                ActionTask task = create(_context, child);
                if (task != null) {
                    // Wrapping in a FutureTask lets the branches be awaited and cancelled; run
                    // catches the checked exceptions, so get normally returns null.
                    FutureTask<Void> branch = new FutureTask<Void>(task, null);
                    branches.add(branch);
                    _executor.execute(branch);
                }
            }

            try {
                for (FutureTask<Void> branch : branches) {
                    try {
                        // Waited for in order, so the pass lasts as long as the slowest branch.
                        branch.get();
                    } catch (ExecutionException e) {
                        // Only unchecked exceptions reach here, because run handles the checked
                        // ones; the other branches are still awaited.
                        DpsLog.e(DpsLogCategory.OVERLAYS, e.getCause(), "Bindings - parallel action of '%s' failed",
                                _context.sourceOverlayId);
                    } catch (CancellationException e) {
                        // Only cancelled below, after this loop has been left.
                    }
                }
            } catch (InterruptedException e) {
                for (FutureTask<Void> branch : branches) {
                    // cancel(true) interrupts running branches and keeps queued ones from
                    // starting; rethrowing then stops this task's loop.
                    branch.cancel(true);
                }
                throw e;
            }
        }
    }

    /**
     * navto and goto links move within the folio, file links open in a browser, and any other
     * link leaves the app, after the reader agrees if the action asks for confirmation. All of it
     * happens on the UI thread; the task does not wait for the reader's answer.
     */
    public static class OpenLinkActionTask extends ActionTask {
        private static final String FILE_SCHEME = "file";

        @Inject
        NavigationController _navigationController;
        @Inject
        ExternalIntentHandler _externalIntentHandler;
        @Inject
        AlertUtils _alertUtils;
        @Inject
        ThreadUtils _threadUtils;

        OpenLinkActionTask(ActionContext context, OpenLinkAction action) {
            super(context, action);
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }

        /**
         * A link is opened once, whatever the loop count.
         */
        @Override
        int getLoopCount() {
            // A link is opened once per task, whatever loopCount says.
            return 1;
        }

        @Override
        void performOnce() {
            final OpenLinkAction action = (OpenLinkAction) _action;
            final Uri uri = action.uri;
            if (uri == null) {
                DpsLog.w(DpsLogCategory.HYPERLINKS, "Bindings - open link of '%s' has no uri", _context.sourceOverlayId);
                return;
            }

            // A null scheme matches none of the three schemes below and is handled as an external
            // link.
            final String scheme = uri.getScheme();
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (OpenLinkAction.NAVTO_SCHEME.equalsIgnoreCase(scheme)) {
                        _navigationController.handleNavToUri(uri);
                    } else if (OpenLinkAction.GOTO_SCHEME.equalsIgnoreCase(scheme)) {
                        _navigationController.handleGoToUri(uri);
                    } else if (FILE_SCHEME.equalsIgnoreCase(scheme)) {
                        _externalIntentHandler.handleFileUri(uri);
                    } else if (action.requestConfirmation) {
                        confirmAndOpen(uri);
                    } else {
                        openExternal(uri);
                    }
                }
            });
        }

        private void confirmAndOpen(final Uri uri) {
            AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
            // With no builder the link is dropped without logging.
            if (builder == null) {
                return;
            }
            builder.setTitle(R.string.openExternalLinkDialogTitle);
            builder.setMessage(R.string.openExternalLinkDialogBody);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openExternal(uri);
                }
            });
            // Answering no only closes the dialog.
            builder.setNegativeButton(R.string.no, null);
            builder.show();
        }

        private void openExternal(Uri uri) {
            // A false return means no activity could handle the uri.
            if (!_externalIntentHandler.handleUriWithAnalytics(uri, _context.sourceOverlayId, OverlayType.HYPERLINK)) {
                DpsLog.e(DpsLogCategory.HYPERLINKS, "No available activity for %s", uri);
            }
        }
    }
}
