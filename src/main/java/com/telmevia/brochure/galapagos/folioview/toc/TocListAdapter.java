/*
 * Keeps a copy of the folio's articles without those hidden from the table of contents, and binds
 * each one to a TocListItemView row, highlighting the selected article. The copy is taken in the
 * constructor and again only in refresh, so a change to the folio's articles shows only after
 * refresh is called. Positions and item ids index this filtered list, not the folio.
 */
package com.telmevia.brochure.galapagos.folioview.toc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Folio;

import java.util.ArrayList;
import java.util.List;

/**
 * The folio's articles that are not hidden from the table of contents, in folio order.
 */
public class TocListAdapter extends BaseAdapter {
    private final LayoutInflater _inflater;
    private final Folio _folio;
    private final List<Article> _articles = new ArrayList<Article>();
    private Article _selectedArticle = null;

    public TocListAdapter(Context context, Folio folio) {
        _inflater = LayoutInflater.from(context);
        _folio = folio;
        refresh();
    }

    public void refresh() {
        // Clearing first keeps a second refresh from listing every article twice.
        _articles.clear();
        for (Article article : _folio.getArticles()) {
            if (!article.hideFromToc()) {
                _articles.add(article);
            }
        }
        notifyDataSetChanged();
    }

    public void setSelectedArticle(Article article) {
        _selectedArticle = article;
        // Rebinds the visible rows so that the old row loses its highlight and the new one gets
        // it; an article hidden from the contents is never in the list, so it is never
        // highlighted.
        notifyDataSetChanged();
    }

    /**
     * The article's position in the list, or -1 when it is hidden from the table of contents.
     */
    public int getPosition(Article article) {
        return _articles.indexOf(article);
    }

    @Override
    public int getCount() {
        return _articles.size();
    }

    @Override
    public Article getItem(int position) {
        return _articles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they shift whenever refresh drops or adds an article.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused only when it is already a TocListItemView; a new row is
        // inflated with the parent for its layout params but left unattached, because the list
        // adds it itself.
        TocListItemView itemView = (convertView instanceof TocListItemView) ? (TocListItemView) convertView
                : (TocListItemView) _inflater.inflate(R.layout.view_toc_list_item, parent, false);
        Article article = getItem(position);
        itemView.bind(article, article == _selectedArticle);
        return itemView;
    }
}
