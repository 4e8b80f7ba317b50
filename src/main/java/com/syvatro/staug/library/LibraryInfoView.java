/*
 * A layout whose sign-in and learn-more text views show HTML string resources, with their links
 * sent to a listener. After inflation, each child that is present has its resource parsed with
 * Html.fromHtml. Every URLSpan in it is swapped for a ClickableSpan that hands the link's URL to
 * the OnLinkClickListener instead of opening it. The listener can be set at any time, because the
 * spans read it only when a link is tapped, and a tap does nothing while it is null.
 */
package com.syvatro.staug.library;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvatro.staug.R;

public class LibraryInfoView extends LinearLayout {

	private TextView _signInTextView;
	private TextView _learnMoreTextView;
	private OnLinkClickListener _onLinkClickListener;
	
	/**
	 * Receives the href of a tapped link; since the URLSpan is removed, this is the only action a
	 * tap triggers.
	 */
	public static interface OnLinkClickListener {
		
		public void onClick(String url);
	}

	public LibraryInfoView(Context context) { super(context); }
	public LibraryInfoView(Context context, AttributeSet attrs) { super(context, attrs); }
	public LibraryInfoView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

	public void setOnLinkClickListener(OnLinkClickListener listener) {
		_onLinkClickListener = listener;
	}
	
	@Override
	protected void onFinishInflate(){
		// Set htmlString with html contents from each view when related view is not null.
		_signInTextView = (TextView) findViewById(R.id.sign_in_text_view);
		// Either text view may be missing from the inflated layout, so each is set up only when it
		// is found.
		if (_signInTextView != null){
			// LinkMovementMethod is what routes taps on the text to the ClickableSpans' onClick.
			_signInTextView.setMovementMethod(LinkMovementMethod.getInstance());
			String htmlString = getResources().getString(R.string.sign_in);
			setTextViewHTML(_signInTextView, htmlString);
		}
		_learnMoreTextView = (TextView) findViewById(R.id.learn_more_text_view);
		if (_learnMoreTextView != null){
			_learnMoreTextView.setMovementMethod(LinkMovementMethod.getInstance());
			String htmlString = getResources().getString(R.string.learn_more);
			setTextViewHTML(_learnMoreTextView, htmlString);
		}
	}
	
	/*
	 * Use http://developer.android.com/reference/android/text/Html.html#fromHtml(java.lang.String) to parse string
	 */
	protected void setTextViewHTML(TextView text, String html)
	{
	    CharSequence sequence = Html.fromHtml(html);
	    SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
	    // The spans are collected into an array before the loop, so replacing them inside
	    // makeLinkClickable does not disturb the iteration.
	    URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);	    
	    for(URLSpan span : urls) {
	        makeLinkClickable(strBuilder, span);	        
	    }
	    text.setText(strBuilder);	    
	}
	
	protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
	{
	    int start = strBuilder.getSpanStart(span);
	    int end = strBuilder.getSpanEnd(span);
	    int flags = strBuilder.getSpanFlags(span);
	    ClickableSpan clickable = new ClickableSpan() {
	        public void onClick(View view) {
	            if (_onLinkClickListener != null) {
	            	_onLinkClickListener.onClick(span.getURL());
	            }
	        }
	        
	        @Override
	        public void updateDrawState(TextPaint ds) {
	        	super.updateDrawState(ds);
	        	// Keeps the link colour applied by the base class but removes the underline.
	        	ds.setUnderlineText(false);
	        }
	    };
	    // The new span takes the old span's exact range and flags, so a link over characters 10 to
	    // 17 stays clickable over exactly 10 to 17. The URLSpan is then removed.
	    strBuilder.setSpan(clickable, start, end, flags);
	    strBuilder.removeSpan(span);
	}
}
