/*
 * Opens one folio and drives its reading screen. onCreate resolves the folio from the intent and
 * finishes with a toast if none is found or it has no articles. Otherwise it sets up the HUD, the
 * shared folio view model, the navigation controller and the folio view controller in a fixed
 * order, shows the controller's drawer layout and starts a background FolioParse. Touches that
 * child views leave are copied into screen coordinates for the injected gesture detector,
 * unhandled taps toggle the HUD, and navigation signals refresh the back item of the options menu.
 * onDestroy undoes the subscriptions and cancels the parse only when onCreate got as far as the
 * folio view controller.
 */
package com.telmevia.brochure.galapagos.folioview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Toast;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.parser.FolioReaderException;
import com.telmevia.brochure.galapagos.foliomodel.parser.FolioXmlReader;
import com.telmevia.brochure.galapagos.folioview.controller.FolioViewController;
import com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils;
import com.telmevia.brochure.galapagos.folioview.controller.HudViewController;
import com.telmevia.brochure.galapagos.folioview.controller.NavigationController;
import com.telmevia.brochure.galapagos.folioview.controller.ViewControllerFactory;
import com.telmevia.brochure.galapagos.folioview.gesture.FolioViewGestureDetector;
import com.telmevia.brochure.galapagos.folioview.gesture.FolioViewGestureListener;
import com.telmevia.brochure.galapagos.folioview.model.FolioViewModel;
import com.telmevia.brochure.galapagos.folioview.view.FolioDrawerLayout;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.library.operation.FolioParse;
import com.telmevia.brochure.galapagos.library.operation.Operation;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.FolioFactory;
import com.telmevia.brochure.galapagos.model.vo.ArticleDescriptor;
import com.telmevia.brochure.galapagos.model.vo.FolioDescriptor;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.utils.DeviceUtils;
import com.telmevia.brochure.galapagos.utils.DpsActivity;
import com.telmevia.brochure.galapagos.utils.FolioDescriptorUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.telmevia.brochure.galapagos.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import javax.inject.Inject;

import dagger.ObjectGraph;

/**
 * Shows one folio. It is started with the extra "folioId", the id of a library folio, or
 * "folio_dir", the file Uri of an article directory holding a Folio.xml, which is shown as a
 * folio of its own. The folio's article manifests are parsed while it is read, the focus article
 * first.
 *
 * Touches that no web view takes are fed, in screen coordinates, to the central gesture detector;
 * a tap that no content handles shows or hides the HUD.
 */
public class FolioActivity extends DpsActivity {
    /**
     * Filled by the constructor's injection from the application graph, so every injected field is
     * ready before any lifecycle callback runs.
     */
    @Inject ViewControllerFactory _controllerFactory;
    @Inject NavigationController _navigationController;
    @Inject FolioViewModel _folioViewModel;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject DeviceUtils _deviceUtils;
    @Inject LibraryModel _libraryModel;
    @Inject FolioViewGestureDetector _gestureDetector;
    @Inject FolioViewGestureListener _gestureListener;
    @Inject BackgroundExecutor _executor;
    @Inject FolioXmlReader _folioXmlReader;
    @Inject FolioFactory _folioFactory;
    @Inject FolioDescriptorUtils _folioDescriptorUtils;
    @Inject StreamFactory _streamFactory;

    private Folio _folio = null;
    /**
     * The HUD and folio view controllers stay null when onCreate finishes early, and the touch,
     * lifecycle and menu methods check them for that case.
     */
    private HudViewController _hudViewController = null;
    private FolioViewController _folioViewController = null;
    private FolioDrawerLayout _drawerLayout = null;
    private FolioParse _folioParse = null;
    /** Whether this activity feeds the current gesture to the central detector. */
    private boolean _feedGestureDetector = false;

    /**
     * Registered in onCreate and removed in onDestroy; each tap that no content takes flips the
     * HUD between shown and hidden.
     */
    private final Signal.Handler<Void> _unhandledTapHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void nothing) {
            if (_hudViewController.hudIsVisible()) {
                _hudViewController.hideHud();
            } else {
                _hudViewController.showHud();
            }
        }
    };

    /**
     * One handler serves both navigation signals: invalidating the menu makes onPrepareOptionsMenu
     * run again, so the back item follows the navigation controller's history.
     */
    private final Signal.Handler<Void> _backStackChangedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void nothing) {
            invalidateOptionsMenu();
        }
    };

    /**
     * Injecting here rather than in onCreate means the fields are set even before super.onCreate
     * runs.
     */
    public FolioActivity() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // findFolio yields null when neither extra is present or the article directory cannot be
        // read or parsed.
        _folio = findFolio(getIntent());
        if (_folio == null) {
            Toast.makeText(this, R.string.toast_folio_not_found_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (_folio.getArticles().isEmpty()) {
            Toast.makeText(this, R.string.toast_invalid_articles_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The HUD requests the action bar feature, which has to happen before the content is set.
        _hudViewController = _controllerFactory.createHudViewController(this);
        _hudViewController.initWithFolio(_folio);

        // The model gets the folio and its orientation before the request is made, because the
        // orientation to request is read back from the model.
        _folioViewModel.setCurrentFolio(_folio);
        _folioViewModel.setCurrentOrientation(_folioViewUtils.getCurrentFolioOrientation(_folio));
        _deviceUtils.setRequestedOrientation(this, _folioViewModel.getOrientationToRequest());

        // The folio view controller positions the folio through the navigation controller.
        _navigationController.setCurrentFolio(_folio);
        _navigationController.getNewPositionSavedSignal().add(_backStackChangedHandler);
        _navigationController.getNavigatedBackSignal().add(_backStackChangedHandler);

        _folioViewController = _controllerFactory.createFolioViewController(_folio, this);
        // The controller's view must be a FolioDrawerLayout; the cast fails otherwise. The drawer
        // is kept for the table of contents and for touch filtering.
        _drawerLayout = (FolioDrawerLayout) _folioViewController.getView();
        setContentView(_drawerLayout);

        _gestureListener.getUnhandledTapSignal().add(_unhandledTapHandler);
        // The parse starts last, after the navigation controller holds the folio, and it starts at
        // the folio's focus index.
        startFolioParse();
    }

    /**
     * folioId takes precedence, so folio_dir is ignored whenever both extras are present.
     */
    private Folio findFolio(Intent intent) {
        String folioId = intent.getStringExtra("folioId");
        if (folioId != null) {
            return _libraryModel.getFolios().get(folioId);
        }
        Uri folioDirectory = intent.getParcelableExtra("folio_dir");
        // Only the Uri's path is used, and the directory is handed on as a File.
        return folioDirectory == null ? null : createFolio(new File(folioDirectory.getPath()));
    }

    /**
     * Builds a folio of the one article in the directory; its root is the directory.
     */
    private Folio createFolio(File articleRoot) {
        try {
            // The manifest is the file named Article.DEFAULT_MANIFEST inside the directory. It is
            // closed in the finally block even when parsing throws.
            InputStream manifest = _streamFactory.createFileInputStream(new File(articleRoot, Article.DEFAULT_MANIFEST));
            ArticleDescriptor article;
            try {
                article = _folioXmlReader.readArticleFolioXml(manifest, articleRoot, false);
            } finally {
                manifest.close();
            }
            // The single article sits at index 0 and is rooted at the directory itself.
            article.root = articleRoot;
            article.index = 0;

            FolioDescriptor folio = new FolioDescriptor();
            // The id is the directory's absolute path and the folio root is its parent. For
            // example, /a/b/story gives id "/a/b/story", root /a/b and folio number "story".
            folio.id = articleRoot.getAbsolutePath();
            folio.root = articleRoot.getParentFile();
            folio.magazineTitle = article.title;
            folio.folioNumber = articleRoot.getName();
            folio.isRightBinding = false;
            folio.targetDimensions = article.targetDimensions;
            folio.articleDescriptors.add(article);
            // Orientation is evaluated last, once the descriptor holds its article and target
            // dimensions.
            folio.orientation = _folioDescriptorUtils.evaluateSupportedOrientations(folio);
            return _folioFactory.createFolio(folio);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Unable to read the folio in %s", articleRoot);
        } catch (FolioReaderException e) {
            DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Unable to parse the folio in %s", articleRoot);
        }
        return null;
    }

    /**
     * Loads the manifests of the folio's articles in the background, starting at the focus article.
     */
    private void startFolioParse() {
        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        _folioParse = new FolioParse(_folio, _folio.getScrollPosition().getFocusIndex());
        // Each parse gets a fresh random id. It is injected and post-constructed before it is
        // started on the background executor.
        _folioParse.setId(UUID.randomUUID().toString());
        graph.inject(_folioParse);
        _folioParse.postConstruct();
        try {
            _folioParse.start(_executor);
        } catch (Operation.DoubleStartException e) {
            DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, e, "Folio parse already started");
        }
    }

    /**
     * Another folio asked for while this activity is brought to the front replaces this one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The folios are compared by reference. A new intent whose folio cannot be found gives
        // null, which differs from the current folio, so the recreated activity shows the
        // not-found toast and finishes.
        if (_folio != findFolio(intent)) {
            // The intent must be replaced before recreate so that the new onCreate reads it
            // through getIntent.
            setIntent(intent);
            recreate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Child views see the event first; the detector's result is OR-ed into theirs.
        boolean handled = super.dispatchTouchEvent(event);
        if (_folioViewController != null) {
            // A web view that takes the pointer forwards its gesture to the detector itself, and an
            // open table of contents keeps its touches.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // The choice is made only on ACTION_DOWN and kept for the rest of the gesture, so
                // the detector never gets half a gesture.
                _feedGestureDetector = !_gestureDetector.isDpsHandlingPointer() && !_drawerLayout.isDrawerVisible(Gravity.LEFT);
            }
            if (_feedGestureDetector) {
                // A copy is moved to raw screen coordinates so the original event is left
                // unchanged, and the copy is recycled after use.
                MotionEvent screenEvent = MotionEvent.obtain(event);
                screenEvent.setLocation(event.getRawX(), event.getRawY());
                handled |= _gestureDetector.onTouchEvent(screenEvent);
                screenEvent.recycle();
            }
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_hudViewController != null) {
            // The HUD is shown again on every resume, while onPause stops its timer.
            _hudViewController.showHud();
        }
    }

    @Override
    protected void onPause() {
        if (_hudViewController != null) {
            _hudViewController.stopHudTimer();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A non-null folio view controller means onCreate finished its setup, so every handler was
        // added and the parse was started.
        if (_folioViewController != null) {
            _gestureListener.getUnhandledTapSignal().remove(_unhandledTapHandler);
            _navigationController.getNewPositionSavedSignal().remove(_backStackChangedHandler);
            _navigationController.getNavigatedBackSignal().remove(_backStackChangedHandler);
            _folioParse.cancel();
            _folioViewController.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_folio, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem backItem = menu.findItem(R.id.back_button);
        if (backItem != null && _folioViewController != null) {
            // The back item is shown only while the navigation controller has an earlier reading
            // position to return to.
            backItem.setVisible(_navigationController.canGoToPreviousReadingPosition());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Home goes to the library, the contents item toggles the left drawer, and back returns to
        // the last saved position; other items go to the superclass.
        if (itemId == android.R.id.home) {
            _navigationController.gotoLibrary();
        } else if (itemId == R.id.toc_button) {
            if (_drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                _drawerLayout.closeDrawer(Gravity.LEFT);
            } else {
                _drawerLayout.openDrawer(Gravity.LEFT);
            }
        } else if (itemId == R.id.back_button) {
            _navigationController.goToLastSavedPosition();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
