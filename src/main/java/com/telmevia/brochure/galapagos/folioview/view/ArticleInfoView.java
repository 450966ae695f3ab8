/*
 * Shows one article's kicker, title, author and description, and tracks the download of its
 * content with a status text and a progress bar. setArticle fills the text views and, when the
 * article's current operation is a PartDownload, subscribes handlers to that download's state,
 * progress and removal signals. setDistanceFromFocusArticle starts a dwell timer when the article
 * is in focus; when it fires, the view attaches to or waits for a PartDownload, resumes a paused
 * or failed FolioDownload and asks it to prioritize this article. Leaving focus or calling
 * removeContent cancels the timer and unsubscribes from the current PartDownload. Most handler
 * text and visibility changes are posted so they run on the UI thread.
 */
package com.telmevia.brochure.galapagos.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.widget.ProgressBar;
import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.ViewerException;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.library.operation.BaseFolioDownload;
import com.telmevia.brochure.galapagos.library.operation.FolioDownload;
import com.telmevia.brochure.galapagos.library.operation.FolioDownloadProgress;
import com.telmevia.brochure.galapagos.library.operation.Operation;
import com.telmevia.brochure.galapagos.library.operation.OperationState;
import com.telmevia.brochure.galapagos.library.operation.PartDownload;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.PropertyChange;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;

import java.util.List;

import javax.inject.Inject;

/**
 * Expects its layout to hold the article_download_state, article_download_progress, kicker, title,
 * author and description views; setArticle must come before setDistanceFromFocusArticle or
 * removeContent, which both read _article.
 */
public class ArticleInfoView extends LinearLayout
{
   /******************************************************************
    *                               CONSTS
    ******************************************************************/
    private static final long DWELL_TIMEOUT = 2000; // 2 seconds

    /******************************************************************
    *                              MEMBER VARS
    ******************************************************************/
    @Inject
    BackgroundExecutor _executor;
    /**
     * Null until setArticle runs; the runnable and handlers all read it.
     */
    private Article _article;
    
    /**
     * Field initializers run after the LinearLayout constructor returns, so getResources is usable
     * here; each view looks both strings up once.
     */
    final String WAITING_TO_DOWNLOAD = getResources().getString(R.string.waiting_to_download);
    final String INITIALIZE_DOWNLOAD = getResources().getString(R.string.initialize_download);
    
    private final DpsLogCategory LOG_CAT = DpsLogCategory.FOLIO_VIEW;
    
    /**
     * Looked up in initContentView, so these stay null until setArticle is called.
     */
    private TextView _downloadState;
    private ProgressBar _progressBar;
    /**
     * Highest percent shown so far; progress events at or below it are ignored, so the bar only
     * moves forward. It is never lowered in this class.
     */
    private int _downloadPercent = 0;
    
    /******************************************************************
    *                              CONTROL-FLOW METHODS
    ******************************************************************/
    public ArticleInfoView(Context context, AttributeSet attrs) {
       super(context, attrs);
       // Runs after super and after the field initializers, so _executor is still null while those
       // execute.
       bootstrapInjection(context);
    }

    public ArticleInfoView(Context context, AttributeSet attrs, int defStyle) {
       super(context, attrs, defStyle);
       bootstrapInjection(context);
    }
    
    /**
     * Casts the application context to MainApplication, so the view only works inside that
     * application; its graph fills _executor through the generated members injector.
     */
    private void bootstrapInjection(Context context) {
        ((MainApplication)context.getApplicationContext())
              .getApplicationGraph().inject(this);
    }

    /******************************************************************
    *                              PUBLIC METHODS
    ******************************************************************/
    public void setArticle(Article a) {
        _article = a;
        initContentView();
    }

    private void initContentView() {
       _downloadState = (TextView)findViewById(R.id.article_download_state);
       _progressBar = (ProgressBar)findViewById(R.id.article_download_progress);

       ((TextView)findViewById(R.id.kicker)).setText(_article.getKicker());
       ((TextView)findViewById(R.id.title)).setText(_article.getTitle());
       ((TextView)findViewById(R.id.author)).setText(_article.getAuthor());
       ((TextView)findViewById(R.id.description)).setText(_article.getDescription());

       // The operation currently changing the article's state, which may be a PartDownload already
       // in progress.
       Operation op = _article.getCurrentStateChangingOperation();

       if(op instanceof PartDownload) {
          addSignalHandlers((PartDownload)op);
          // Calls both handlers directly so the view shows the download's present state and
          // percent without waiting for the next signal.
          _articleDownloadStateChangeHandler.onDispatch((PartDownload)op);
          _articleDownloadProgressHandler.onDispatch((PartDownload)op);
       }

       DpsLog.d(LOG_CAT, "==============================================");
       DpsLog.d(LOG_CAT, "| article: %s", _article);
       DpsLog.d(LOG_CAT, "| kicker: %s", _article.getKicker());
       DpsLog.d(LOG_CAT, "| title: %s", _article.getTitle());
       DpsLog.d(LOG_CAT, "| author: %s", _article.getAuthor());
       DpsLog.d(LOG_CAT, "| desc: %s", _article.getDescription());
       DpsLog.d(LOG_CAT, "==============================================");
    }

    public void removeContent() {
       // Cancels a pending dwell so the runnable cannot fire after the article has left focus.
       removeCallbacks(_dwellingRunnable);

       // Unsubscribes only from the article's current PartDownload.
       Operation op = _article.getCurrentStateChangingOperation();
       if(op instanceof PartDownload) {
          removeSignalHandlers((PartDownload)op);
       }
    }

    public void setDistanceFromFocusArticle(int dist) {
       // A distance of 0 means this article is the one in focus; any other value is treated as
       // leaving focus.
       if (dist == 0) {
          // The dwell fires only if the article stays in focus for DWELL_TIMEOUT (2000 ms);
          // leaving focus earlier reaches removeContent, which cancels it.
          postDelayed(_dwellingRunnable, DWELL_TIMEOUT);

          Operation op = _article.getCurrentStateChangingOperation();
          if(op instanceof PartDownload) {
             addSignalHandlers((PartDownload)op);
          }
       }
       else {
          removeContent();
       }
    }
    
    /******************************************************************
    *                              PRIVATE METHODS
    ******************************************************************/
    private void addSignalHandlers(PartDownload op) {
        // Subscribes the same three handler instances each time, and removeSignalHandlers must
        // detach exactly these.
        op.getStateChangeSignal().add(_articleDownloadStateChangeHandler);
        op.getProgressSignal().add(_articleDownloadProgressHandler);
        op.getRemovedSignal().add(_articleDownloadDoneHandler);
    }
    
    private void removeSignalHandlers(PartDownload op) {
        op.getStateChangeSignal().remove(_articleDownloadStateChangeHandler);
        op.getProgressSignal().remove(_articleDownloadProgressHandler);
        op.getRemovedSignal().remove(_articleDownloadDoneHandler);
    }

    /******************************************************************
    *                              RUNNABLES
    ******************************************************************/
    /**
     * Runnable that is posted on the UI thread in setDistanceFromFocusArticle when the
     * article is placed in focus. If within 2 seconds the article isn't shifted from
     * the focus viewer, it will invoke the code below, which registers the
     * _articleChangeHandler on the article, listening for when a PartDownload becomes
     * the article's current operation, and prioritizes the article in the folio download.
     */
    Runnable _dwellingRunnable = new Runnable() {
        @Override
        public void run() {
            // Subscribes before reading the operation, so a PartDownload set between the two steps
            // is still reported to _articleChangeHandler.
            _article.getChangedSignal().add(_articleChangeHandler);
    
            Operation op =
                _article.getCurrentStateChangingOperation();
            if(op instanceof PartDownload) {
                // A download already exists, so the change listener is dropped again and the view
                // attaches straight to it.
                _article.getChangedSignal().remove(_articleChangeHandler);
                PartDownload pd = (PartDownload)op;

                addSignalHandlers(pd);
                // Only the state is replayed here; progress appears with the next progress signal.
                _articleDownloadStateChangeHandler.onDispatch(pd);
            }
            else {
                // No download yet: shows the waiting text until _articleChangeHandler sees one
                // start.
                _downloadState.setText(WAITING_TO_DOWNLOAD);
                _downloadState.setVisibility(View.VISIBLE);
            }

            op = _article.getFolio().getCurrentStateChangingOperation();
            if (op instanceof FolioDownload) {
                FolioDownload folioDownload = (FolioDownload)op;

                // Listens for the folio download's work-done signal so a failure of the whole
                // folio download can show its message.
                folioDownload.getWorkDoneSignal().add(_folioDownloadDoneHandler);

                // A paused or failed folio download is resumed, since prioritizing the article
                // would have no effect on a download that is not running.
                if (op.getState() == OperationState.PAUSED ||
                    op.getState() == OperationState.FAILED)
                {
                    op.resume();
                }

                // Asks the folio download to fetch this article ahead of the others.
                folioDownload.prioritizeArticle(_article);
            }
            else {
                DpsLog.e(LOG_CAT,
                    "folio download cannot be null unless ArticleInfoView is alive.");
            }
        }
    };
    
    /******************************************************************
    *                              SIGNAL HANDLERS
    ******************************************************************/
    private final Signal.Handler<Operation<FolioDownloadProgress>>
        _folioDownloadDoneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
           @Override
           public void onDispatch(Operation<FolioDownloadProgress> payload) {
              // Acts only on a FAILED operation whose throwable is a ViewerException with a
              // non-null user message; other outcomes leave the view unchanged.
              if(payload.getState() == OperationState.FAILED) {
                 Throwable throwable = payload.getThrowable();
                 if (throwable instanceof ViewerException) {
                    final String msg = ((ViewerException)throwable).getUserFacingErrorMessage();
                    if (msg != null){
                       post(new Runnable() {
                          public void run() {
                             _downloadState.setText(msg);
                             _downloadState.setVisibility(View.VISIBLE);
                          }
                       });
                    }
                 }

              }
           }
        };

    private Signal.Handler<Operation<PartDownload.Progress>> 
                _articleDownloadProgressHandler =
                new Signal.Handler<Operation<PartDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> op) {
           // Multiplies as a long so large byte counts cannot overflow int: 1,500,000 of 3,000,000
           // bytes gives 150,000,000 / 3,000,000 = 50; integer division truncates, so 2,999 of
           // 10,000 bytes gives 29.
           PartDownload.Progress progress = op.getProgress();
           int percent =
              (int)(100L * progress.getBytesDownloaded() / progress.getTotalBytes());

           if (percent > _downloadPercent) {
              // Swaps the status text for the bar on the first rise above 0, or whenever a waiting
              // or error text is showing.
              if(_downloadPercent == 0 ||
                 _downloadState.getVisibility() == View.VISIBLE)
              {
                 post(new Runnable() {
                    public void run() {
                       _downloadState.setVisibility(View.INVISIBLE);
                       _progressBar.setVisibility(View.VISIBLE);
                    }
                 });
              }
              // The bar is updated on each rise, while only the visibility swap is posted.
              _progressBar.setProgress(percent);
              _downloadPercent = percent;
              
              DpsLog.d(LOG_CAT, "article (%s) download progress is %d", 
                    _article, _downloadPercent);
           }
        }
    };

    private final Signal.Handler<Operation<PartDownload.Progress>>
                _articleDownloadStateChangeHandler =
                new Signal.Handler<Operation<PartDownload.Progress>>() {
    
       @Override
       public void onDispatch(Operation<PartDownload.Progress> op) {
          // Logs every state change; only FAILED changes what the view shows.
          DpsLog.d(LOG_CAT, "article (%s) download state is %s", _article,
                op.getState().toString());

          // The status text shows the failure's user-facing message in place of the progress
          // display.
          if(op.getState() == OperationState.FAILED) {
             Throwable throwable = op.getThrowable();
             if (throwable instanceof ViewerException) {
                final String errorMsg =
                   ((ViewerException)throwable).getUserFacingErrorMessage();
                post(new Runnable() {
                   public void run() {
                      _downloadState.setText(errorMsg);
                      _downloadState.setVisibility(View.VISIBLE);
                   }
                });
             }
          }
       }
    };
    
    private Signal.Handler<Operation<PartDownload.Progress>> 
                _articleDownloadDoneHandler =
                new Signal.Handler<Operation<PartDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> op) {
            // finished...
            removeSignalHandlers((PartDownload)op);
            
            // Reached when the part download signals removal, after its handlers have been
            // detached above.
            DpsLog.d(LOG_CAT, "article (%s) download is done", _article);
            
            // This article's part is complete, so the view also stops listening to the folio
            // download's work-done signal.
            Folio folio = _article.getFolio();
            if (folio != null) {
                Operation folioDownload = 
                    folio.getCurrentStateChangingOperation();
                
                // The removal is skipped when the folio's current operation is of another kind.
                if (folioDownload instanceof BaseFolioDownload) {
                    ((BaseFolioDownload)folioDownload).getWorkDoneSignal()
                            .remove(_folioDownloadDoneHandler);
                }
            }
        }
    };

    /**
     * This signal handler is invoked when a List<PropertyChange<Article>> is dispatched
     * with updates to the Article class. This handler responds to a PartDownload becoming
     * the Article's currentStateChangingOperation, and then deregisters itself from
     * listening for any additional changes.
     */
    private final Signal.Handler<List<PropertyChange<Article>>>
                _articleChangeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {

        @Override
        public void onDispatch(List<PropertyChange<Article>> payload) {
            // Scans every property change in the batch, as one dispatch can report several
            // properties at once.
            for(PropertyChange<Article> p : payload) {
                // Matches the property name as a string, so it must equal the name the Article's
                // change signal uses.
                if(p.getPropertyName().equals("currentStateChangingOperation")) {
                   Operation<PartDownload.Progress> op =
                        (Operation<PartDownload.Progress>)p.getNewValue();
                    // A null or non-PartDownload new value is ignored and the handler stays
                    // subscribed for the next change.
                    if(op instanceof PartDownload) {
                       addSignalHandlers((PartDownload)op);
                       post(new Runnable() {
                          public void run() {
                             _downloadState.setText(INITIALIZE_DOWNLOAD);
                             _downloadState.setVisibility(View.VISIBLE);
                          }
                       });
                       // Unsubscribes so later operation changes are not tracked; the loop still
                       // checks the remaining entries of this payload.
                       _article.getChangedSignal().remove(_articleChangeHandler);
                       
                       DpsLog.d(LOG_CAT, "article (%s) download operation is initiated.",
                                _article);
                    }
                }
            }
        }
    };
}
