/*
 * A text view for cover captions. It loads its typeface from the app's font assets and reads three
 * caption colours from layout attributes. It then switches between those colours through
 * setDefaultColor, setHighlightColor and setDarkColor.
 */
package com.syvatro.staug.library;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syvatro.staug.R;

public class CoverTextView extends TextView {

    private int _defaultColor;
    private int _highlightColor;
    private int _darkColor;

    public CoverTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        processAttributes(context, attrs);
    }

    public CoverTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        processAttributes(context, attrs);
    }

    private void processAttributes(Context context, AttributeSet attrs) {
        Resources res = context.getResources();

        TypedArray attrArr = context.obtainStyledAttributes(attrs, R.styleable.CoverTextView);

        // Index 0 names a font file under fonts/ without its .ttf extension, falling back to
        // Roboto-Regular when unset.
        String typefaceName = attrArr.getString(0);
        if( typefaceName == null ) {
            typefaceName = "Roboto-Regular";
        }
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/" + typefaceName + ".ttf");
        if( font != null ) {
            setTypeface(font);
        }

        // Indices 1 to 3 are colour resource ids, each with its own default when unset. They are
        // resolved once here and kept as plain colour values.
        _defaultColor = res.getColor( attrArr.getResourceId(1, R.color.cover_caption));
        _highlightColor = res.getColor( attrArr.getResourceId(2, android.R.color.holo_blue_bright));
        _darkColor = res.getColor( attrArr.getResourceId(3, R.color.cover_caption_dark));

        // The caption starts in the default colour until a caller switches it.
        setDefaultColor();

        attrArr.recycle();
    }

    public void setDefaultColor() {
        setTextColor(_defaultColor);
    }

    public void setHighlightColor() {
        setTextColor(_highlightColor);
    }

    public void setDarkColor() {
        setTextColor(_darkColor);
    }
}
