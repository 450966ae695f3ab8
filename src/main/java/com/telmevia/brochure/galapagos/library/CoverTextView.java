/*
 * Text view that applies a font and three text colours taken from XML attributes. The font name is
 * loaded from the fonts folder in the app assets, with a built-in default name when the attribute
 * is missing. The default, highlight and dark colours each fall back to their own resource. All
 * three colours are resolved once at construction, the default one is applied, and the three
 * setters switch between them.
 */
package com.telmevia.brochure.galapagos.library;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telmevia.brochure.galapagos.R;

public class CoverTextView extends TextView {

    private int _defaultColor;
    private int _highlightColor;
    private int _darkColor;

    public CoverTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        processAttributes(context, attrs);
    }

    public CoverTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        processAttributes(context, attrs);
    }

    private void processAttributes(Context context, AttributeSet attrs) {
        Resources resources = context.getResources();
        TypedArray a =
                context.obtainStyledAttributes(
                        attrs, R.styleable.CoverTextView);
        String fontName = a.getString(0);

        if (fontName == null) {
            fontName = "Roboto-Regular";
        }

        // The name becomes an asset path, so a font name of Serif-Bold loads fonts/Serif-Bold.ttf.
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".ttf");

        if (font != null) {
            setTypeface(font);
        }

        // The attributes hold resource ids that are resolved to colour values here; indices 1 to 3
        // are the default, highlight and dark colours, each with its own fallback.
        int defaultColor = a.getResourceId(1, R.color.text_default);
        _defaultColor = resources.getColor(defaultColor);
        int highlightColor = a.getResourceId(2, android.R.color.holo_blue_bright);
        _highlightColor = resources.getColor(highlightColor);
        int darkColor = a.getResourceId(3, R.color.text_light_grey);
        _darkColor = resources.getColor(darkColor);
        // Applied at construction so the text starts in the default colour before any setter is
        // called.
        setDefaultColor();
        a.recycle();
    }

    public void setDefaultColor() {
        this.setTextColor(_defaultColor);
    }

    public void setHighlightColor() {
        this.setTextColor(_highlightColor);
    }

    public void setDarkColor() {
        this.setTextColor(_darkColor);
    }
}
