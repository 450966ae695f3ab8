/*
 * Shows one folio as a library cover: a preview image with a progress bar along its bottom edge,
 * and below it a label strip holding a title, an optional detail line and an overflow menu button.
 * setCoverWidth and setFolio fix the size and the folio. setFolio subscribes to the folio's change
 * signal and to its current download or archive operation; those handlers post small Runnables
 * that redraw the text, the progress bar and selectability. Posts requested while the view is
 * detached wait in _postQueue until onAttachedToWindow. Preview bitmaps come from the preview
 * provider, are retained under _previewLoadLock and are released in clearPreview.
 */
package com.telmevia.brochure.galapagos.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.os.Process;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.adobe.widget.ProgressBar;
import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.TargetDimension;
import com.telmevia.brochure.galapagos.image.RefCountedBitmap;
import com.telmevia.brochure.galapagos.library.operation.BaseFolioDownload;
import com.telmevia.brochure.galapagos.library.operation.FolioArchive;
import com.telmevia.brochure.galapagos.library.operation.FolioDownload;
import com.telmevia.brochure.galapagos.library.operation.FolioDownloadProgress;
import com.telmevia.brochure.galapagos.library.operation.Operation;
import com.telmevia.brochure.galapagos.library.operation.OperationState;
import com.telmevia.brochure.galapagos.library.preview.FolioPreviewProvider;
import com.telmevia.brochure.galapagos.library.preview.PreviewDescriptor;
import com.telmevia.brochure.galapagos.library.preview.PreviewLoadPriority;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.Orientation;
import com.telmevia.brochure.galapagos.model.PropertyChange;
import com.telmevia.brochure.galapagos.purchasing.PurchasingActivity;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.utils.AlertUtils;
import com.telmevia.brochure.galapagos.utils.NetworkUtils;
import com.telmevia.brochure.galapagos.utils.UiUtils;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;

/**
 * Implements the popup-menu listener so that both overflow menus send item clicks to
 * onMenuItemClick.
 */
public class CoverView extends ViewGroup implements PopupMenu.OnMenuItemClickListener {
    /**
     * Progress bar scale in thousandths: 2,500 of 10,000 bytes becomes 250.
     */
    private final static int MAX_PROGRESS = 1000;
    /**
     * Title text sizes: large when the title stands alone, small when a detail line shares the
     * label strip.
     */
    private static final int LARGE_TEXT_SIZE = 16;
    private static final int SMALL_TEXT_SIZE = 13;
    /**
     * Height of the label strip under the cover in sp; getLabelSize converts it to pixels and
     * onMeasure adds it to the cover height.
     */
    private static final int LABEL_SIZE = 35;
    /**
     * Left text inset in dp: TEXT_PADDING when the detail line shows, TEXT_PADDING_ALT when only
     * the title shows.
     */
    private static final int TEXT_PADDING = 5;
    private static final int TEXT_PADDING_ALT = 6;
    /**
     * Height-to-width ratio, used only when a width arrives before any folio: a width of 300 gives
     * a height of 533.
     */
    private static final double DEFAULT_ASPECT_RATIO = 1.777;
    /**
     * Package-private so that the members injector can assign it directly; init fills all five
     * before the constructor returns.
     */
    @Inject
    FolioPreviewProvider _folioPreviewProvider;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    FolioOpenController _folioOpenController;
    @Inject
    AlertUtils _alertUtils;
    @Inject
    SettingsService _settingsService;
    private Context _context;
    private ImageView _imageView;
    private ProgressBar _progressBar;
    private CoverTextView _title;
    private CoverTextView _detail;
    /**
     * Touch-feedback drawable painted over the whole view; its resource comes from the view's
     * styled attributes, with touch_selector as the default.
     */
    private Drawable _selector;
    private Folio _folio;
    /**
     * When false, the touch listener consumes every touch so clicks never fire, and a pressed
     * state is not passed to the selector; the operation state and its handlers set it.
     */
    private boolean _selectionEnabled = true;

    /**
     * Created on the first overflow tap for each state and then reused; _downloadCompleteHandler
     * dismisses the downloading menu.
     */
    private PopupMenu _menuForDownloading;
    private PopupMenu _menuForInstalled;
    private ImageButton _overflowButton;
    private ImageView _stageBadgeView;
    /**
     * Supplies a priority for each preview request; loadPreview calls getNext on it, so it must be
     * set before any preview is requested.
     */
    private PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;

    /**
     * Visibility last asked for by setFolio; onMeasure reports zero size unless this is VISIBLE,
     * whatever getVisibility returns.
     */
    private int _visibility;

    /**
     * Zero until setCoverWidth runs; while it is zero, setFolio and _updateCoverRunnable request
     * no preview, because the request is sized by this width.
     */
    private int _coverWidth = 0;
    private int _coverHeight = 0;

    /**
     * Guards _loadPreviewFuture, _updatePreviewTask and _previewBitmap across preview requests,
     * their done callbacks and the posted image update.
     */
    private final Object _previewLoadLock = new Object();
    /**
     * Guards _isAttached, so that postIfAttached decides between posting and queuing against a
     * flag that attach and detach cannot change halfway through.
     */
    private final Object _attachLock = new Object();
    private boolean _isAttached = false;
    /**
     * Latest posted task that puts _previewBitmap into the image view; kept so that clearPreview
     * can cancel it and remove it from the message queue.
     */
    private FutureTask<Void> _updatePreviewTask = null;
    private FolioPreviewProvider.RequestFuture _loadPreviewFuture = null;

    /**
     * Retained in _loadDoneHandler and released in clearPreview; non-null means a preview is ready
     * to show.
     */
    private RefCountedBitmap _previewBitmap = null;
    /**
     * Concurrent queue because postIfAttached adds to it under _attachLock while
     * onAttachedToWindow drains it without the lock.
     */
    private Queue<Runnable> _postQueue = new ConcurrentLinkedQueue<Runnable>();

    public CoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CoverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Picks the title by the TitleDisplayProperty setting, then sets the detail text, its colour,
     * the text size and the overflow button for one of four cases: an operation in progress,
     * entitled but not installed, installed, or anything else. onMeasure also calls it directly.
     */
    private Runnable _updateTitleAndDetailRunnable = new Runnable() {
        @Override
        public void run() {
            if (_folio != null) {
                // Only the exact value PublicationName selects the magazine title; any other
                // value, including null, shows the folio number.
                String title_display_prop = _settingsService.getString("TitleDisplayProperty");
                if ("PublicationName".equals(title_display_prop)) {
                    _title.setText(Strings.nullToEmpty(_folio.getMagazineTitle()));
                } else {
                    _title.setText(Strings.nullToEmpty(_folio.getFolioNumber()));
                }


                Operation operation = _folio.getCurrentStateChangingOperation();

                // Download or archive in progress: highlighted detail such as downloading or
                // archiving, plus the overflow button that opens the cancel menu.
                if (operation instanceof BaseFolioDownload ||
                    operation instanceof FolioArchive) {
                    _detail.setText(Strings.nullToEmpty(getDetailString()));
                    _title.setTextSize(SMALL_TEXT_SIZE);
                    _detail.setHighlightColor();
                    _detail.setVisibility(VISIBLE);
                    _overflowButton.setVisibility(View.VISIBLE);
                    requestLayout();
                } else if (!Strings.isNullOrEmpty(_folio.getEntitlementType()) &&
                           !_folio.isInstalled()) {
                    // Entitled but not installed: the detail is dark and reads free or purchased,
                    // as getDetailString decides, and there is no overflow menu.
                    _detail.setText(Strings.nullToEmpty(getDetailString()));
                    _title.setTextSize(SMALL_TEXT_SIZE);
                    _detail.setDarkColor();
                    _detail.setVisibility(VISIBLE);
                    _overflowButton.setVisibility(View.INVISIBLE);
                } else if (_folio.isInstalled()) {
                    // Installed: the detail line shows only when an update exists, and the
                    // overflow button stays visible for the archive menu.
                    _title.setTextSize(LARGE_TEXT_SIZE);
                    _detail.setVisibility(GONE);
                    if (_folio.canUpdate()) {
                        _detail.setText(Strings.nullToEmpty(getDetailString()));
                        _title.setTextSize(SMALL_TEXT_SIZE);
                        _detail.setHighlightColor();
                        _detail.setVisibility(VISIBLE);
                    } else {
                        _title.setTextSize(LARGE_TEXT_SIZE);
                        _detail.setVisibility(GONE);
                    }
                    _overflowButton.setVisibility(View.VISIBLE);
                } else {
                    // Every remaining case, for example a folio that is neither entitled nor
                    // installed: the detail shows free or the price in the default colour.
                    _detail.setText(Strings.nullToEmpty(getDetailString()));
                    _title.setTextSize(SMALL_TEXT_SIZE);
                    _detail.setDefaultColor();
                    _detail.setVisibility(VISIBLE);
                    _overflowButton.setVisibility(View.INVISIBLE);
                    requestLayout();
                }
            }
        }
    };

    /**
     * Spinner-style bar, used for archives and for downloads whose progress is not in the
     * downloading state.
     */
    private Runnable _showIndeterminateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            _progressBar.setIndeterminate(true);
            _progressBar.setVisibility(VISIBLE);
        }
    };

    /**
     * Reloads the preview after a preview version changes; clearing first drops the old bitmap and
     * any pending request.
     */
    private Runnable _updateCoverRunnable = new Runnable() {
        @Override
        public void run() {
            if (_coverWidth > 0) {
                clearPreview();
                loadPreview();
            }
        }
    };

    /**
     * Shows the determinate bar only for a download that is active or has at least one byte
     * downloaded; in any other case the bar is left as it is.
     */
    private Runnable _showDeterminateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (_folio == null) {
                return;
            }
            Operation<FolioDownloadProgress> openOperation = _folio.getCurrentStateChangingOperation();
            if (openOperation instanceof BaseFolioDownload) {
                BaseFolioDownload folioDownload = (BaseFolioDownload)openOperation;
                if(OperationState.ACTIVE.equals(folioDownload.getState()) ||
                    folioDownload.getProgress() != null && folioDownload.getProgress().getBytesDownloaded() > 0) {
                    setDeterminateProgress();
                    _progressBar.setVisibility(VISIBLE);
                }
            }
        }
    };

    /**
     * Resetting the value to zero keeps old progress from showing when the bar next becomes
     * visible.
     */
    private Runnable _hideProgressRunnable = new Runnable() {
        @Override
        public void run() {
            _progressBar.setVisibility(INVISIBLE);
            _progressBar.setProgress(0);
        }
    };

    /**
     * Paused or failed download: shows the progress so far in the disabled drawable, so 400 of
     * 1,000 bytes draws 400 of MAX_PROGRESS in the disabled style.
     */
    private Runnable _disableProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (_folio == null) {
                return;
            }
            Operation<FolioDownloadProgress> openOperation = _folio.getCurrentStateChangingOperation();
            if (openOperation instanceof BaseFolioDownload) {
                FolioDownloadProgress progress = openOperation.getProgress();
                int progressInt = normalizeProgress(progress);
                _progressBar.setMax(MAX_PROGRESS);
                _progressBar.setIndeterminate(false);
                _progressBar.setProgress(progressInt);
                _progressBar.setProgressDrawable(_context.getResources().getDrawable(R.drawable.progressbar_disabled));
                _progressBar.setVisibility(VISIBLE);
            }
        }
    };

    /**
     * Posted by _folioProgressHandler, which removes any pending copy first, so at most one copy
     * waits on the view's message queue.
     */
    private Runnable _setProgressRunnable = new Runnable() {
        @Override
        public void run() {
            setDeterminateProgress();
        }
    };

    /**
     * Reads the current download's progress: values strictly between 0 and MAX_PROGRESS give a
     * determinate bar, while 0 or MAX_PROGRESS and above switch the bar to indeterminate. For
     * example, 5 of 10 MB gives 500, a half-filled bar. Other operation types leave the bar
     * unchanged.
     */
    private void setDeterminateProgress() {
        if (_folio != null) {
            Operation<FolioDownloadProgress> openOperation = _folio.getCurrentStateChangingOperation();
            if (openOperation instanceof BaseFolioDownload) {
                FolioDownloadProgress progress = (FolioDownloadProgress) openOperation.getProgress();
                int progressInt = normalizeProgress(progress);
                if (progressInt > 0 && progressInt < MAX_PROGRESS) {
                    _progressBar.setIndeterminate(false);
                    _progressBar.setProgressDrawable(_context.getResources().getDrawable(R.drawable.progressbar));
                    _progressBar.setMax(MAX_PROGRESS);
                    _progressBar.setProgress(progressInt);
                } else {
                    _progressBar.setIndeterminate(true);
                }
            }
        }
    }

    /**
     * Injection must run first because processAttributes and the network subscription use injected
     * members. The network handler is added here, removed on detach and added again on attach.
     */
    private void init(Context context, AttributeSet attrs) {
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        processAttributes(context, attrs);
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
    }

    /**
     * Keeps the context for later resource lookups and takes the selector from the first CoverView
     * styleable attribute, falling back to touch_selector; the TypedArray is recycled once read.
     */
    private void processAttributes(Context context, AttributeSet attrs) {
        _context = context;
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CoverView);
        int selectorResource = attributes.getResourceId(0, R.drawable.touch_selector);
        _selector = _context.getResources().getDrawable(selectorResource);
        attributes.recycle();
    }

    @Override
    protected void onFinishInflate() {
        // The callback lets the selector ask this view to redraw; verifyDrawable accepts it for
        // the same reason.
        _selector.setCallback(this);
        // Children are found by id, so the inflated layout must contain all six of these ids.
        _imageView = (ImageView) findViewById(R.id.cover_image);
        _progressBar = (ProgressBar) findViewById(R.id.cover_progress);
        _title = (CoverTextView) findViewById(R.id.cover_text);
        _detail = (CoverTextView) findViewById(R.id.cover_detail);
        _overflowButton = (ImageButton) findViewById(R.id.cover_overflow_button);
        // Hidden until _updateTitleAndDetailRunnable decides that the folio has a menu.
        _overflowButton.setVisibility(View.INVISIBLE);

        _stageBadgeView = (ImageView) findViewById(R.id.cover_stage_badge);

        _overflowButton.setOnClickListener(_overflowButtonOnClickListener);
    }

    /**
     * Scales the folio's narrow-by-wide target size to the cover width and keeps its aspect: a 768
     * by 1024 target at width 300 gives a ratio of 2.56 and a height of 400. Without target
     * dimensions it uses 16:9, so 300 gives 533. A zero width makes the ratio infinite and the
     * height 0. _folio must be non-null.
     */
    private int calculateCoverHeight() {
        int coverHeight;
        TargetDimension targetDimension = _folio.getTargetDimensions();

        if (targetDimension != null) {
            double ratio = (double) targetDimension.narrowDimension / (double) _coverWidth;
            coverHeight = (int) (targetDimension.wideDimension / ratio);
        } else {
            coverHeight = (int) (_coverWidth * (16.0 / 9.0));
        }
        return coverHeight;
    }

    /**
     * Synchronized with setFolio, so the width, the height and the preview request change
     * together. A changed width with a folio recomputes the height and requests the preview again
     * at the new size. Without a folio it only estimates the height. The same width does nothing.
     */
    public synchronized void setCoverWidth(final int width) {
        if (_coverWidth != width) {
            _coverWidth = width;
            if (_folio != null) {
                _coverHeight = calculateCoverHeight();
                clearPreview();
                loadPreview();
            } else {
                _coverHeight = (int) (width * DEFAULT_ASPECT_RATIO);
            }
        }
    }

    public void setLoadPriorityGenerator(PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator) {
        _loadPriorityGenerator = loadPriorityGenerator;
    }

    /**
     * Binds the view to another folio; passing the same instance does nothing. Old handlers and
     * pending runnables are dropped first, so the previous folio cannot update this view any more.
     * A null folio hides the view and frees the preview. Any other folio shows the view,
     * subscribes to its signals, sets progress and selectability from its operation and requests a
     * preview if the width is known.
     */
    public synchronized void setFolio(Folio folio) {
        if (folio != _folio) {
            cleanUpRunnablesAndHandlers();


            _folio = folio;

            // A visibility change is posted only when it differs from the current one; _visibility
            // records the target at once for onMeasure.
            int curVisibility = getVisibility();
            if (_folio == null) {
                if (curVisibility != INVISIBLE) {
                    _visibility = INVISIBLE;
                    UiUtils.postVisibility(this, INVISIBLE);
                }
                clearPreview();
            } else {
                if (curVisibility != VISIBLE) {
                    _visibility = VISIBLE;
                    UiUtils.postVisibility(this, VISIBLE);
                }

                // With no width yet the height waits; setCoverWidth computes it once a width
                // arrives.
                if (_coverWidth != 0) {
                    _coverHeight = calculateCoverHeight();
                }

                if (folio.isStage()) {
                    UiUtils.postVisibility(_stageBadgeView, VISIBLE);
                } else {
                    UiUtils.postVisibility(_stageBadgeView, INVISIBLE);
                }

                invalidate();
                requestLayout();
                // Subscribed once for each bind; cleanUpRunnablesAndHandlers removes it on the
                // next setFolio or on detach.
                _folio.getChangedSignal().add(_changeHandler);
                // Returning true consumes the touch, so the click listener never fires while
                // selection is disabled.
                setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Consume touches while selection is disabled
                        return !_selectionEnabled;
                    }
                });
                setOnClickListener(_onClickListener);

                // Subscribes to a download that is already under way, so its progress, state
                // changes and removal reach this view.
                Operation openOperation = _folio.getCurrentStateChangingOperation();
                if (openOperation instanceof BaseFolioDownload) {
                    BaseFolioDownload folioDownload = (BaseFolioDownload)openOperation;
                    folioDownload.getProgressSignal().add(_folioProgressHandler);
                    folioDownload.getStateChangeSignal().add(_downloadStateChangeHandler);
                    folioDownload.getRemovedSignal().add(_downloadCompleteHandler);
                    if (OperationState.ACTIVE.equals(folioDownload.getState())) {
                        // Active download: a determinate bar while bytes are flowing, a spinner
                        // otherwise; taps are enabled only if the folio can already be viewed.
                        if(FolioDownloadProgress.State.DOWNLOADING.equals(folioDownload.getProgress().getState())) {
                            DpsLog.d(DpsLogCategory.DOWNLOAD,"found downloading progress, so posting determinate");
                            postIfAttached(_showDeterminateProgressRunnable);
                            _selectionEnabled = _folio.isViewable();
                        } else {
                            DpsLog.d(DpsLogCategory.DOWNLOAD,"found nondownloading progress [%s], so posting indeterminate",folioDownload.getProgress().getState());
                            postIfAttached(_showIndeterminateProgressRunnable);
                            _selectionEnabled = _folio.isViewable();
                        }

                    } else {
                        // Inactive download shows greyed progress and stays tappable, because a
                        // tap resumes a paused or failed download.
                        postIfAttached(_disableProgressRunnable);
                        _selectionEnabled = true;
                    }
                } else if(openOperation instanceof FolioArchive) {
                    // Archiving blocks taps and shows the spinner.
                    postIfAttached(_showIndeterminateProgressRunnable);
                    _selectionEnabled = false;
                } else {
                    postIfAttached(_hideProgressRunnable);
                    _selectionEnabled = true;
                }
                postIfAttached(_updateTitleAndDetailRunnable);
                // Clearing drops the previous folio's bitmap and request before a new one is made,
                // and a preview is requested only once a width is known.
                clearPreview();
                if (_coverWidth > 0) {
                    loadPreview();
                }
            }
        }
    }

    /**
     * Posts at once when attached; otherwise adds the runnable to _postQueue, which
     * onAttachedToWindow posts in order. The check and the choice happen under _attachLock.
     */
    private void postIfAttached(final Runnable runnable) {
        synchronized (_attachLock) {
            if (_isAttached) {
                post(runnable);
            } else {
                _postQueue.add(runnable);
            }
        }
    }

    /**
     * Removes what setFolio added: the folio change handler, the three download handlers on the
     * operation that is current now, and the touch and click listeners. It then takes pending
     * progress and title runnables off the view's message queue. When no folio is bound, only that
     * last step runs.
     */
    private void cleanUpRunnablesAndHandlers() {
        if (_folio != null) {
            _folio.getChangedSignal().remove(_changeHandler);
            Operation<FolioDownloadProgress> openOperation = _folio.getCurrentStateChangingOperation();
            if (openOperation instanceof BaseFolioDownload) {
                ((BaseFolioDownload) openOperation).getRemovedSignal().remove(_downloadCompleteHandler);
                ((BaseFolioDownload)openOperation).getProgressSignal().remove(_folioProgressHandler);
                ((BaseFolioDownload)openOperation).getStateChangeSignal().remove(_downloadStateChangeHandler);
            }
            setOnTouchListener(null);
            setOnClickListener(null);
        }
        removeCallbacks(_setProgressRunnable);
        removeCallbacks(_updateTitleAndDetailRunnable);
    }

    /**
     * Joins the non-empty title, folio number and detail text with single spaces: title Travel,
     * number 12 and no detail give "Travel 12". With no folio the result is empty.
     */
    @Override
    public String getContentDescription() {
        String description = "";

        if (_folio != null) {
            for (String value : new String[]{_folio.getMagazineTitle(),
                    _folio.getFolioNumber(),
                    getDetailString()
            }) {
                if (!Strings.isNullOrEmpty(value)) {
                    if (!description.isEmpty()) {
                        description += " ";
                    }
                    description += value;
                }
            }
        }

        return description;
    }

    /**
     * Chooses the detail text from the current operation first, then from install and purchase
     * state. It returns null when nothing applies, for example for an installed folio with no
     * update or for a download in a state other than active, initialized, paused or failed.
     */
    private String getDetailString() {
        String detail = null;
        if (_folio != null) {
            Operation operation = _folio.getCurrentStateChangingOperation();
            Resources resources = getContext().getResources();
            if (operation instanceof BaseFolioDownload) {
                if(operation.isActive() || operation.getState() == OperationState.INITIALIZED) {
                    detail = resources.getString(R.string.cover_downloading);
                } else if(operation.isPaused() || operation.getState() == OperationState.FAILED) {
                    detail = resources.getString(R.string.cover_download_paused);
                }
            } else if(operation instanceof FolioArchive) {
                detail = resources.getString(R.string.cover_archiving);
            } else {
                if (_folio.isInstalled()) {
                    if (_folio.canUpdate()) {
                        detail = resources.getString(R.string.cover_update_available);
                    }
                } else {
                    if (_folio.isFree()) {
                        detail = resources.getString(R.string.cover_free);
                    } else if (!Strings.isNullOrEmpty(_folio.getEntitlementType())) {
                        detail = resources.getString(R.string.cover_purchased);
                    } else {
                        // The price comes straight from the folio and may be null; callers turn
                        // null into empty text or skip it.
                        detail = _folio.getPrice();
                    }
                }
            }
        }
        return detail;
    }

    /**
     * Maps bytes done onto 0 to MAX_PROGRESS with double division and truncation: 1,234 of 5,000
     * bytes gives 246. With a zero total the division yields NaN or infinity, which the int cast
     * turns into 0 or Integer.MAX_VALUE. progress must be non-null.
     */
    private int normalizeProgress(FolioDownloadProgress progress) {
        double total = progress.getTotalBytes();
        return (int) (progress.getBytesDownloaded() / total * MAX_PROGRESS);
    }

    /**
     * Posts the image update only when a folio, a retained bitmap and a window are all present;
     * the new task replaces _updatePreviewTask, so clearPreview cancels the latest one.
     */
    private void attemptToUpdatePreview() {
        synchronized (_previewLoadLock) {
            if (_folio != null && _previewBitmap != null && _isAttached) {
                _updatePreviewTask = createUpdatePreviewTask();
                post(_updatePreviewTask);
            }
        }
    }

    /**
     * Checks the bitmap and the attach flag again when it runs, because either may change between
     * posting and running. A FutureTask cancelled before it starts skips the body entirely, which
     * clearPreview relies on.
     */
    private FutureTask<Void> createUpdatePreviewTask() {
        return new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
                synchronized (_previewLoadLock) {
                    if (_previewBitmap != null && _isAttached) {
                        BitmapDrawable imageDrawable = new BitmapDrawable(getResources(), _previewBitmap.getBitmap());
                        if (_imageView.getVisibility() != VISIBLE) {
                            _imageView.setVisibility(VISIBLE);
                        }
                        _imageView.setImageDrawable(imageDrawable);
                    }
                }
            }
        }, null);
    }

    /**
     * Stops the pending preview request, cancels and unposts the pending image update, gives up
     * this view's hold on the bitmap and hides the image view. It is safe to call when nothing is
     * loaded.
     */
    private void clearPreview() {
        synchronized (_previewLoadLock) {
            if (_loadPreviewFuture != null) {
                // Unsubscribing before cancelling keeps a late done signal from storing the bitmap
                // of a request that has been dropped.
                _loadPreviewFuture.getDoneSignal().remove(_loadDoneHandler);
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Cover View] [%s] Cancelling task [%s].", Process.myTid(), _loadPreviewFuture.getDescriptor(), System.identityHashCode(_loadPreviewFuture));
                _loadPreviewFuture.cancel(true);
                _loadPreviewFuture = null;
            }
            if (_updatePreviewTask != null) {
                _updatePreviewTask.cancel(false);
                removeCallbacks(_updatePreviewTask);
                _updatePreviewTask = null;
            }

            // Balances the retain in _loadDoneHandler.
            if (_previewBitmap != null) {
                _previewBitmap.release();
                _previewBitmap = null;
            }
        }

        if (_imageView.getVisibility() != View.INVISIBLE) {
            _imageView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Requests a portrait preview sized to the current width, tagged with the next priority, and
     * subscribes before submitting so that completion cannot be missed. Any earlier future is
     * overwritten, so every caller either clears first or calls only when no request is pending.
     */
    private void loadPreview() {
        Orientation orientation = Orientation.PORTRAIT;
        if (_folio != null && _folio != null) {
            synchronized (_previewLoadLock) {
                _loadPreviewFuture = _folioPreviewProvider.getPreviewFuture(new PreviewDescriptor(_folio, orientation, _coverWidth), _loadPriorityGenerator.getNext());
                _loadPreviewFuture.getDoneSignal().add(_loadDoneHandler);
                DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Cover View] [%s] Requesting preview.", Process.myTid(), _loadPreviewFuture.getDescriptor());
                _folioPreviewProvider.submit(_loadPreviewFuture);
            }
        }
    }

    /*******************************************************
     * Lifecycle events
     *******************************************************/

    @Override
    protected void onAttachedToWindow() {
        // Sets the flag first so that posts from now on go straight to the view, then
        // re-subscribes to network changes, posts everything queued while detached, and shows a
        // preview that finished loading in the meantime.
        synchronized (_attachLock) {
            _isAttached = true;
        }
        super.onAttachedToWindow();
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
        while (_postQueue.size() > 0) {
            post(_postQueue.poll());
        }
        attemptToUpdatePreview();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the preview and the network subscription, then removes the folio and operation
        // handlers and clears the attach flag together under _attachLock.
        _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
        clearPreview();
        synchronized (_attachLock) {
            cleanUpRunnablesAndHandlers();
            _isAttached = false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // On gaining focus it starts a request if there is neither a bitmap nor a pending request;
        // otherwise it posts the stored bitmap again.
        if (hasWindowFocus) {
            if (_previewBitmap == null && _loadPreviewFuture == null) {
                loadPreview();
            } else {
                attemptToUpdatePreview();
            }
        }
    }

    /******************************************************
     * Sizing / Layout
     *******************************************************/

    private int getLabelSize() {
        // Converts the label strip's LABEL_SIZE sp to pixels for the current display.
        DisplayMetrics displayMetrics = _context.getResources().getDisplayMetrics();
        return UiUtils.spToPx(displayMetrics, LABEL_SIZE);
    }

    @Override
    protected void onLayout(boolean changed, int leftPos, int topPos, int rightPos, int bottomPos) {
        // Places children from the top: the image fills the cover area, the progress bar sits on
        // the cover's bottom edge, the badge at top left, and title, detail and button are centred
        // in the label strip below. Sizes come from _coverWidth and _coverHeight, not from the
        // layout bounds.
        DisplayMetrics displayMetrics = _context.getResources().getDisplayMetrics();

        _imageView.layout(0, 0, _coverWidth, _coverHeight);

        final int progressHeight = _progressBar.getMeasuredHeight();
        _progressBar.layout(0, _coverHeight - progressHeight, _coverWidth, _coverHeight);

        _stageBadgeView.layout(0, 0,  _stageBadgeView.getMeasuredWidth(),  _stageBadgeView.getMeasuredHeight());

        int labelSize = getLabelSize();
        int textOffset;
        int textLeftOffset;

        if (_detail.getVisibility() == VISIBLE) {
            // Centres title and detail together in the strip: a strip of 70, a title of 30 and a
            // detail of 24 give an offset of 8.
            textOffset = (labelSize - _title.getMeasuredHeight() - _detail.getMeasuredHeight()) / 2;
            textLeftOffset = UiUtils.dpToPx(displayMetrics, TEXT_PADDING);
        } else {
            textOffset = (labelSize - _title.getMeasuredHeight()) / 2;
            textLeftOffset = UiUtils.dpToPx(displayMetrics, TEXT_PADDING_ALT);
        }

        // Text ends at the overflow button's width when the button shows; otherwise it mirrors the
        // left inset.
        int textRightOffset = textLeftOffset;
        if (_overflowButton.getVisibility() == VISIBLE) {
            textRightOffset = _overflowButton.getMeasuredWidth();
        }

        _title.layout(textLeftOffset, _coverHeight + textOffset, _coverWidth - textRightOffset, _coverHeight + textOffset + _title.getMeasuredHeight());
        _detail.layout(textLeftOffset, _coverHeight + textOffset + _title.getMeasuredHeight(), _coverWidth - textRightOffset, _coverHeight + textOffset + _title.getMeasuredHeight() + _detail.getMeasuredHeight());

        // Centres the button in the strip: a strip of 70 and a button of 48 give an offset of 11.
        final int overflowOffset = (labelSize - _overflowButton.getMeasuredHeight()) / 2;
        _overflowButton.layout(_coverWidth - _overflowButton.getMeasuredWidth(), _coverHeight + overflowOffset, _coverWidth, _coverHeight + overflowOffset + _overflowButton.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs the title runnable first, because the detail and overflow visibility it sets decide
        // the text widths. The view reports the cover width and the cover height plus the label
        // strip, whatever the parent's specs. Without a folio, or when _visibility is not VISIBLE,
        // it takes no space.
        if (_folio != null && _visibility == VISIBLE) {
            _updateTitleAndDetailRunnable.run();

            DisplayMetrics displayMetrics = _context.getResources().getDisplayMetrics();
            int labelSize = getLabelSize();
            int textRightOffset;
            int textLeftOffset;

            if (_detail.getVisibility() == VISIBLE) {
                textLeftOffset = UiUtils.dpToPx(displayMetrics, TEXT_PADDING);
            } else {
                textLeftOffset = UiUtils.dpToPx(displayMetrics, TEXT_PADDING_ALT);
            }

            textRightOffset = textLeftOffset;

            if (_overflowButton.getVisibility() == VISIBLE) {
                // The button is measured further down, so this reads its width from the previous
                // pass, which is 0 before its first measure.
                textRightOffset = _overflowButton.getMeasuredWidth();
            }

            _imageView.measure(MeasureSpec.makeMeasureSpec(_coverWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_coverHeight, MeasureSpec.EXACTLY));

            _progressBar.measure(MeasureSpec.makeMeasureSpec(_coverWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            // Text width is the cover width minus both insets: 300 - (10 + 48) = 242.
            _title.measure(MeasureSpec.makeMeasureSpec(_coverWidth - (textLeftOffset + textRightOffset), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            _detail.measure(MeasureSpec.makeMeasureSpec(_coverWidth - (textLeftOffset + textRightOffset), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            _overflowButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            _stageBadgeView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                                   MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            setMeasuredDimension(_coverWidth, _coverHeight + labelSize);
        } else {
            setMeasuredDimension(0, 0);
        }
    }

    @Override
    protected void drawableStateChanged() {
        int[] state = getDrawableState();
        // While selection is disabled, a pressed state is kept from the selector, so no touch
        // highlight appears; all other states pass through.
        if (_selectionEnabled || !Ints.contains(state, android.R.attr.state_pressed)) {
            _selector.setState(state);
            UiUtils.postInvalidateWithCompatibility(this);
        }
        super.drawableStateChanged();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the selector covering the whole view when the size changes.
        _selector.setBounds(0, 0, w, h);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing the selector after the children puts the highlight on top of the image and the
        // labels.
        super.dispatchDraw(canvas);
        _selector.setBounds(0, 0, getWidth(), getHeight());
        _selector.draw(canvas);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        _selector.draw(canvas);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepts the selector so that its invalidations and state animations redraw this view.
        return super.verifyDrawable(who) || (who == _selector);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        // Lets the selector skip its state-change animation together with the children.
        _selector.jumpToCurrentState();
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        // Serves both overflow menus; any id other than cancel or archive returns false so the
        // menu's default handling applies.
        boolean handled = true;

        switch (item.getItemId()) {
        case R.id.menu_cancel:
            cancelDownload();
            break;
        case R.id.menu_archive:
            _folio.archive();
            break;
        default:
            handled = false;
        }

        return handled;
    }

    /**************************************************
     * Popups
     **************************************************/

    private void cancelDownload() {
        // Pauses the operation at once, then asks for confirmation: yes cancels, while no or a
        // dismissal resumes only if the operation was active before. A download that was already
        // paused stays paused. A null operation only logs.
        final Operation<Void> op = _folio.getCurrentStateChangingOperation();
        if (op == null) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, "Cannot show cancel dialog because the current operation is null");
        } else {
            // Captured before the pause; the dialog callbacks use it to decide whether to resume.
            OperationState state = op.getState();
            op.pause();

            // The dialog needs an activity; with none, the operation stays paused and only an
            // error is logged.
            Activity activity = MainApplication.getCurrentActivity();
            if (activity != null) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setMessage(R.string.alert_cancel_download_confirmation);
                alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        op.cancel();
                    }
                });
                alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (state == OperationState.ACTIVE) {
                            op.resume();
                        }
                    }
                });
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (state == OperationState.ACTIVE) {
                            op.resume();
                        }
                    }
                });
                alertDialogBuilder.show();
            } else {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show cancel dialog because the currentActivity is null");
            }
        }
    }

    /**
     * Reacts to folio property changes by name. Text-related properties post the title runnable
     * again. A new current operation gets the matching handlers and a spinner. isViewable
     * re-enables taps, and a preview version change reloads the cover. Names not listed are
     * ignored.
     */
    private final Signal.Handler<List<PropertyChange<Folio>>> _changeHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Folio>> changes) {
            for (PropertyChange<Folio> change : changes) {
                String propertyName = change.getPropertyName();
                if (propertyName.equals("folioNumber") || change.getPropertyName().equals("magazineTitle")) {
                    postIfAttached(_updateTitleAndDetailRunnable);
                } else if (propertyName.equals("isInstalled")) {
                    postIfAttached(_updateTitleAndDetailRunnable);
                } else if (propertyName.equals("price") || propertyName.equals("entitlementType") || propertyName.equals("isFree")) {
                    postIfAttached(_updateTitleAndDetailRunnable);
                } else if (propertyName.equals("currentStateChangingOperation")) {
                    postIfAttached(_updateTitleAndDetailRunnable);

                    // Subscribing here lets a download or archive that starts after setFolio
                    // report its progress and its removal.
                    Operation openOperation = _folio.getCurrentStateChangingOperation();
                    if (openOperation instanceof BaseFolioDownload) {
                        ((BaseFolioDownload)openOperation).getRemovedSignal().add(_downloadCompleteHandler);
                        ((BaseFolioDownload)openOperation).getProgressSignal().add(_folioProgressHandler);
                        ((BaseFolioDownload)openOperation).getStateChangeSignal().add(_downloadStateChangeHandler);
                        // Starts with the spinner; the first downloading progress event switches
                        // to the determinate bar.
                        postIfAttached(_showIndeterminateProgressRunnable);
                        _selectionEnabled = _folio.isViewable();
                    } else if (openOperation instanceof FolioArchive) {
                        ((FolioArchive) openOperation).getRemovedSignal().add(_archiveDoneHandler);
                        postIfAttached(_showIndeterminateProgressRunnable);
                    }
                } else if (propertyName.equals("currentServerVersion") || propertyName.equals("installedVersion")) {
                    postIfAttached(_updateTitleAndDetailRunnable);
                } else if (propertyName.equals("isViewable")) {
                    _selectionEnabled = true;
                } else if (propertyName.equals("portraitPreviewVersion") || propertyName.equals("landscapePreviewVersion")) {
                    postIfAttached(_updateCoverRunnable);
                }
            }
        }
    };

    private final Signal.Handler<Operation<FolioDownloadProgress>> _folioProgressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> operation) {
            // Posts a progress update only when the scaled value differs from the bar's, for
            // example a move from 412 to 413. States later than DOWNLOADING in the enum order,
            // except COMPLETED, switch to the spinner; earlier states are ignored.
            if (FolioDownloadProgress.State.DOWNLOADING.equals(operation.getProgress().getState())) {
                int newProgress = normalizeProgress(operation.getProgress());
                if (newProgress != _progressBar.getProgress()) {
                    // Removing the pending copy first leaves at most one waiting on the message
                    // queue.
                    removeCallbacks(_setProgressRunnable);
                    postIfAttached(_setProgressRunnable);
                }
            } else if (operation.getProgress().getState().ordinal() > FolioDownloadProgress.State.DOWNLOADING.ordinal() &&
                     operation.getProgress().getState() != FolioDownloadProgress.State.COMPLETED) {
                postIfAttached(_showIndeterminateProgressRunnable);
            }
        }
    };

    private final Signal.Handler<Operation<FolioDownloadProgress>> _downloadStateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> operation) {
            // Done and not failed: stops listening to state changes. Done and failed: greyed
            // progress, taps enabled, text refreshed. Not done: active shows a spinner and allows
            // taps only if viewable, paused shows greyed progress with taps enabled, and the text
            // is refreshed either way.
            if (operation.isDone()) {
                if (!operation.getState().equals(OperationState.FAILED)) {
                    operation.getStateChangeSignal().remove(_downloadStateChangeHandler);
                } else {
                    postIfAttached(_disableProgressRunnable);
                    _selectionEnabled = true;
                    postIfAttached(_updateTitleAndDetailRunnable);
                }
            } else {
                if (operation.isActive()) {
                    postIfAttached(_showIndeterminateProgressRunnable);
                    _selectionEnabled = _folio.isViewable();
                } else if (operation.isPaused()) {
                    postIfAttached(_disableProgressRunnable);
                    _selectionEnabled = true;
                }
                postIfAttached(_updateTitleAndDetailRunnable);
            }
        }
    };

    private final Signal.Handler<Operation<Void>> _archiveDoneHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> operation) {
            // Archive finished: unsubscribes itself, hides the bar, re-enables taps and refreshes
            // the text.
            operation.getRemovedSignal().remove(_archiveDoneHandler);
            postIfAttached(_hideProgressRunnable);
            _selectionEnabled = true;
            postIfAttached(_updateTitleAndDetailRunnable);
        }
    };

    private final Signal.Handler<Operation<FolioDownloadProgress>> _downloadCompleteHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> operation) {
            // Runs when the download is removed. A failure that is not terminal keeps the greyed
            // bar and the progress subscription; anything else hides the bar and drops the removal
            // and progress handlers. In every case the text refreshes, taps are re-enabled, any
            // error is logged and the downloading menu is dismissed.
            if ((operation.getState() == OperationState.FAILED) && !operation.isFailureTerminal()) {
                // Drops a pending determinate update so that it cannot repaint over the disabled
                // bar.
                removeCallbacks(_setProgressRunnable);
                postIfAttached(_disableProgressRunnable);
            } else {
                postIfAttached(_hideProgressRunnable);
                operation.getRemovedSignal().remove(_downloadCompleteHandler);
                operation.getProgressSignal().remove(_folioProgressHandler);
            }

            postIfAttached(_updateTitleAndDetailRunnable);
            _selectionEnabled = true;

            Throwable error = operation.getThrowable();
            if (error != null) {
                DpsLog.e(DpsLogCategory.LIBRARY_VIEW, error);
            }

            postIfAttached(new Runnable() {
                @Override
                public void run() {
                    if (_menuForDownloading != null) {
                        _menuForDownloading.dismiss();
                    }
                }
            });
        }
    };

    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _loadDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>() {
        @Override
        public void onDispatch(FolioPreviewProvider.RequestFuture future) {
            // Keeps the bitmap only if the finished future is still the current request; retain
            // gives this view its own hold, which clearPreview releases. _loadPreviewFuture is
            // cleared afterwards, so the focus and network handlers treat no request as pending.
            synchronized (_previewLoadLock) {
                if (future == _loadPreviewFuture) {
                    try {
                        // If get throws, the load is logged and _previewBitmap keeps its earlier
                        // value.
                        _previewBitmap = _loadPreviewFuture.get();
                        if (_previewBitmap != null) {
                            _previewBitmap.retain();
                            attemptToUpdatePreview();
                        }
                    } catch (Exception e) {
                        DpsLog.w(DpsLogCategory.LIBRARY_VIEW, e, "Unable to retrieve preview image!");
                    }
                }
                _loadPreviewFuture = null;
            }
        }
    };

    private final Signal.Handler<NetworkInfo> _networkChangedHandler = new Signal.Handler<NetworkInfo>() {
        @Override
        public void onDispatch(final NetworkInfo networkInfo) {
            // A null NetworkInfo is ignored. When connected with no bitmap and no pending request,
            // the preview is requested again; every other case posts any stored bitmap again.
            if (networkInfo != null) {
                if (networkInfo.isConnected() && (_previewBitmap == null && _loadPreviewFuture == null)) {
                    loadPreview();
                } else {
                    attemptToUpdatePreview();
                }
            }
        }
    };

    private final View.OnClickListener _onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Decides what a tap does, in this order. A download in progress opens the folio if it
            // is a viewable FolioDownload and resumes it if paused or failed. An installed folio
            // updates or opens. Otherwise the folio downloads if it can, else is purchased if it
            // can.
            Operation<FolioDownloadProgress> operation = _folio.getCurrentStateChangingOperation();
            if (operation != null && operation instanceof BaseFolioDownload) {
                if (operation instanceof FolioDownload && _folio.isViewable()) {
                    _folioOpenController.openFolio(_folio);
                }
                if (operation.getState() == OperationState.PAUSED ||
                        operation.getState() == OperationState.FAILED) {
                    operation.resume();
                }
            } else if (_folio.isInstalled()) {
                // The prompt needs an available update, a network connection and the
                // PromptOnUpdatedFolios setting set to true. With the setting false or missing, an
                // available online update starts at once. Declining or dismissing the prompt opens
                // the installed version.
                Boolean updatePrompt = _settingsService.getBoolean("PromptOnUpdatedFolios");
                boolean displayUpdatePrompt = false;
                if(_folio.canUpdate() && _networkUtils.isOnline()) {
                    displayUpdatePrompt = true;
                }
                if(displayUpdatePrompt && (updatePrompt != null) && updatePrompt) {
                    AlertDialog.Builder alertBuilder = _alertUtils.createAlertBuilder();
                    // With no builder there is no dialog, and the tap does nothing.
                    if (alertBuilder != null) {
                        alertBuilder.setMessage(R.string.alert_update_confirmation);
                        alertBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                _folio.update();
                            }
                        });
                        alertBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                _folioOpenController.openFolio(_folio);
                            }
                        });
                        alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                _folioOpenController.openFolio(_folio);
                            }
                        });
                        alertBuilder.show();
                    }
                } else if(displayUpdatePrompt) {
                    _folio.update();
                } else {
                    _folioOpenController.openFolio(_folio);
                }
            } else if (_folio.canDownload()) {
                _folio.download();
            } else if (_folio.canPurchase()) {
                // The context must be a PurchasingActivity; otherwise the cast throws
                // ClassCastException.
                _folio.purchase((PurchasingActivity) _context);
            }
        }
    };

    private final View.OnClickListener _overflowButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Picks the menu for the current state: the downloading menu while a download runs,
            // the installed menu for an installed folio. Each menu is built once and kept. In any
            // other state no menu shows.
            PopupMenu menu = null;

            Operation<FolioDownloadProgress> operation = _folio.getCurrentStateChangingOperation();

            if (operation instanceof BaseFolioDownload) {
                if (_menuForDownloading == null) {
                    _menuForDownloading = new PopupMenu(_context, _overflowButton);
                    _menuForDownloading.inflate(R.menu.folio_cover_downloading);
                    _menuForDownloading.setOnMenuItemClickListener(CoverView.this);
                }
                menu = _menuForDownloading;
            } else if (_folio != null && _folio.isInstalled()) {
                if (_menuForInstalled == null) {
                    _menuForInstalled = new PopupMenu(_context, _overflowButton);
                    _menuForInstalled.inflate(R.menu.folio_cover_installed);
                    _menuForInstalled.setOnMenuItemClickListener(CoverView.this);
                }
                menu = _menuForInstalled;
            } else if (operation instanceof BaseFolioDownload) {
                menu = _menuForDownloading;
            }

            if (menu != null) {
                menu.show();
            }
        }
    };
}
