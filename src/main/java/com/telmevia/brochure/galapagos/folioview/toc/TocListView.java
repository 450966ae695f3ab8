/*
 * Fills a list from the current folio's articles through TocListAdapter and keeps the highlighted
 * row on the article at the folio's focus index. The constructor needs injection to finish first,
 * because the folio comes from the injected view model. A handler on the folio's scroll-position
 * signal re-highlights the row when the focus index changes. A click asks the navigation
 * controller to move to that article and closes the drawer once setDrawerLayout has supplied one.
 * onDestroy removes the handler and detaches the adapter, undoing the constructor's signal
 * registration.
 */
package com.telmevia.brochure.galapagos.folioview.toc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.folioview.controller.NavigationController;
import com.telmevia.brochure.galapagos.folioview.model.FolioViewModel;
import com.telmevia.brochure.galapagos.folioview.view.FolioDrawerLayout;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.ScrollPosition;
import com.telmevia.brochure.galapagos.signal.ChangeSignalMessage;
import com.telmevia.brochure.galapagos.signal.Signal;

import javax.inject.Inject;

/**
 * The table of contents in the folio's drawer: the current folio's articles, the one in focus
 * highlighted. Picking an article moves the folio to it and closes the drawer.
 */
public class TocListView extends ListView {
    @Inject NavigationController _navigationController;
    @Inject FolioViewModel _folioViewModel;

    private final Folio _folio;
    private final TocListAdapter _adapter;
    private FolioDrawerLayout _drawerLayout = null;

    /**
     * Reacts only when the focus index changes, so scrolling inside the same article leaves the
     * highlight alone.
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
            if (message.getOldValue().getFocusIndex() != message.getNewValue().getFocusIndex()) {
                // View.post runs the adapter change later on the UI thread instead of inside the
                // signal dispatch.
                post(new Runnable() {
                    @Override
                    public void run() {
                        _adapter.setSelectedArticle(getFocusArticle());
                    }
                });
            }
        }
    };

    public TocListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        // The folio is read once, so the list stays bound to the folio that was current at
        // construction.
        _folio = _folioViewModel.getCurrentFolio();
        _adapter = new TocListAdapter(context, _folio);
        // The highlight is set before the adapter is attached, so the first draw already shows it.
        _adapter.setSelectedArticle(getFocusArticle());
        setAdapter(_adapter);

        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Article article = _adapter.getItem(position);
                DpsLog.d(DpsLogCategory.TOC, "Navigating to article %s", article.getId());
                _navigationController.setFolioPosition(article.getId(), NavigationController.SetFolioPositionOptions.RESET_ARTICLE_POSITION_IF_FLATTENED);
                // Without a drawer layout, navigation still happens and nothing is closed.
                if (_drawerLayout != null) {
                    _drawerLayout.closeDrawer(Gravity.LEFT);
                }
            }
        });

        _folio.getScrollPositionChangedSignal().add(_positionChangedHandler);
    }

    private Article getFocusArticle() {
        // The focus index is used directly as an index into the article list; an index out of
        // range throws from List.get.
        return _folio.getArticles().get(_folio.getScrollPosition().getFocusIndex());
    }

    /**
     * FolioDrawerLayout needs its drawer listener before the drawer is opened; on opening the list
     * is refreshed and shows the article in focus.
     */
    @SuppressWarnings("deprecation")
    public void setDrawerLayout(FolioDrawerLayout drawerLayout) {
        _drawerLayout = drawerLayout;
        _drawerLayout.setDrawerListener(new FolioDrawerLayout.DpsDrawerListener() {
            @Override
            public void onDrawerOpening(int gravity) {
                // The focus article is taken before the refresh, and the selection is looked up
                // afterwards, so getPosition searches the refreshed data.
                Article focusArticle = getFocusArticle();
                _adapter.refresh();
                _adapter.setSelectedArticle(focusArticle);
                setSelection(_adapter.getPosition(focusArticle));
            }
        });
    }

    public void onDestroy() {
        // Removing the handler stops the folio's signal from holding on to this view.
        _folio.getScrollPositionChangedSignal().remove(_positionChangedHandler);
        setAdapter(null);
    }
}
