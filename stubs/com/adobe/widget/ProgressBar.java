// Stand-in for com.adobe.widget.ProgressBar, the viewer's own progress bar widget, which no
// package registry serves. Written from its users in this tree (library.CoverView,
// folioview.view.ArticleInfoView, NativeLibraryFragment) and the ProgressBar and AppTheme
// styleables of R: a plain android.widget.ProgressBar that takes its default style from the
// theme's app attribute progressBarStyle and also reads the app-namespace ProgressBar attributes.
// The members its users call (setIndeterminate, setProgressDrawable, setMax, setProgress,
// getProgress) are the framework's own.
package com.adobe.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.syvatro.staug.R;

public class ProgressBar extends android.widget.ProgressBar {

	public ProgressBar(Context context) {
		this(context, null);
	}

	public ProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.progressBarStyle);
	}

	public ProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressBar, defStyle, 0);
		try {
			if (a.hasValue(R.styleable.ProgressBar_progressDrawable)) {
				setProgressDrawable(a.getDrawable(R.styleable.ProgressBar_progressDrawable));
			}
			if (a.hasValue(R.styleable.ProgressBar_indeterminateDrawable)) {
				setIndeterminateDrawable(a.getDrawable(R.styleable.ProgressBar_indeterminateDrawable));
			}
			if (a.hasValue(R.styleable.ProgressBar_interpolator)) {
				setInterpolator(context, a.getResourceId(R.styleable.ProgressBar_interpolator, 0));
			}
			setMinWidth(a.getDimensionPixelSize(R.styleable.ProgressBar_minWidth, getMinWidth()));
			setMaxWidth(a.getDimensionPixelSize(R.styleable.ProgressBar_maxWidth, getMaxWidth()));
			setMinHeight(a.getDimensionPixelSize(R.styleable.ProgressBar_minHeight, getMinHeight()));
			setMaxHeight(a.getDimensionPixelSize(R.styleable.ProgressBar_maxHeight, getMaxHeight()));
			setMax(a.getInt(R.styleable.ProgressBar_max, getMax()));
			setProgress(a.getInt(R.styleable.ProgressBar_progress, getProgress()));
			setSecondaryProgress(a.getInt(R.styleable.ProgressBar_secondaryProgress, getSecondaryProgress()));
			// The framework has no setter for an indeterminate-only bar; it starts indeterminate.
			setIndeterminate(a.getBoolean(R.styleable.ProgressBar_indeterminateOnly, false)
					|| a.getBoolean(R.styleable.ProgressBar_indeterminate, isIndeterminate()));
		} finally {
			a.recycle();
		}
	}
}
