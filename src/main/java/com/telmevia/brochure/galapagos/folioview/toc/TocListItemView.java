/*
 * Each row is injected with the background executor when it is constructed, finds its child views
 * once inflation finishes, and is then rebound by the adapter as the list recycles it. bind sets
 * the highlight, texts and media marker every time, but starts decoding a thumbnail only when the
 * article changes. The decoded bitmap is posted back to the row and shown only if the row still
 * holds that same article.
 */
package com.telmevia.brochure.galapagos.folioview.toc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;

import javax.inject.Inject;

/**
 * One row of the table of contents: the article's thumbnail, kicker and title, and a media marker
 * shown when the article has photos, video, audio or a slideshow. The thumbnail is decoded off the
 * UI thread.
 */
public class TocListItemView extends LinearLayout {
    @Inject BackgroundExecutor _executor;

    private ImageView _thumbnail;
    private TextView _kicker;
    private TextView _title;
    private View _mediaIcons;
    private Article _article = null;

    /**
     * Only the inflating constructor exists, so rows come from a layout, and the application
     * context must be the MainApplication whose graph fills the executor.
     */
    public TocListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _thumbnail = (ImageView) findViewById(R.id.toc_article_thumbnail);
        _kicker = (TextView) findViewById(R.id.toc_article_kicker_text);
        _title = (TextView) findViewById(R.id.toc_article_title_text);
        _mediaIcons = findViewById(R.id.toc_article_media_icons);
    }

    public void bind(final Article article, boolean selected) {
        // Set on every bind, because a recycled row may still carry the highlight of the article
        // it showed before.
        setBackgroundColor(selected ? getResources().getColor(R.color.toc_selected_item_background) : Color.TRANSPARENT);
        _kicker.setText(article.getKicker());
        _title.setText(article.getTitle());
        _mediaIcons.setVisibility(article.hasPhoto() || article.hasVideo() || article.hasAudio() || article.hasSlideshow() ? VISIBLE : GONE);

        // Compared by identity: rebinding the same article, as after a selection change, keeps the
        // current thumbnail and does not decode it again.
        if (article != _article) {
            _article = article;
            // Cleared so that a recycled row does not show the previous article's thumbnail while
            // the new one decodes.
            _thumbnail.setImageDrawable(null);
            final Uri thumbnailUri = article.getTocThumbnail();
            if (thumbnailUri != null) {
                _executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // decodeFile returns null for a file it cannot read or decode, and the row
                        // then shows no image.
                        final Bitmap bitmap = BitmapFactory.decodeFile(thumbnailUri.getPath());
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // The row may have been bound to another article meanwhile.
                                if (_article == article) {
                                    _thumbnail.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                });
            }
        }
    }
}
