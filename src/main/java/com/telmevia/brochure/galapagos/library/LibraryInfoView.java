/*
 * Shows two informative texts whose HTML links report their URLs to a listener instead of opening
 * them. After inflation, onFinishInflate looks up the sign-in and learn-more text views, when
 * present, and fills each from a string resource through setTextViewHTML. That method parses the
 * HTML and replaces every URLSpan with a ClickableSpan via makeLinkClickable. Clicks go to
 * whatever OnLinkClickListener is set at the time of the click, and nothing is delivered while it
 * is null.
 */
package com.telmevia.brochure.galapagos.library;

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

import com.telmevia.brochure.galapagos.R;

public class LibraryInfoView extends LinearLayout
{
	private TextView _signInTextView;
	private TextView _learnMoreTextView;
	/**
	 * Read when a link is clicked, not when the spans are built, so it may be set before or after
	 * inflation.
	 */
	private OnLinkClickListener _onLinkClickListener;
	
	public LibraryInfoView(Context context)
	{
		super(context);
	}
	
	public LibraryInfoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public LibraryInfoView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void setOnLinkClickListener(OnLinkClickListener listener)
	{
		_onLinkClickListener = listener;
	}
	
	@Override
	protected void onFinishInflate()
	{
		_signInTextView = (TextView)findViewById(R.id.sign_in_textview);
		if(_signInTextView != null) 
		{
			// LinkMovementMethod is needed for the ClickableSpans to receive taps.
			_signInTextView.setMovementMethod(LinkMovementMethod.getInstance());
			
			//set the actual informative text from our HTML text
			String signText = getResources().getString(R.string.sign_in_informative_text);
			setTextViewHTML(_signInTextView, signText);
		}

		_learnMoreTextView = (TextView)findViewById(R.id.learn_more_textview);
		if(_learnMoreTextView != null) 
		{
			_learnMoreTextView.setMovementMethod(LinkMovementMethod.getInstance());
			
			String learnMoreText = getResources().getString(R.string.learn_more_informative_text);
			setTextViewHTML(_learnMoreTextView, learnMoreText);
		}
	}

	protected void setTextViewHTML(TextView text, String html)
	{
		CharSequence sequence = Html.fromHtml(html);
		SpannableStringBuilder linkedText = new SpannableStringBuilder(sequence);
		// Collects every link span over the whole text; with no links the array is empty and the
		// parsed text is set unchanged.
		URLSpan[] urls = linkedText.getSpans(0, sequence.length(), URLSpan.class);
		for (URLSpan span : urls)
		{
			makeLinkClickable(linkedText, span);
		}
		text.setText(linkedText);
	}

	protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
	{
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		// Reusing the original span's range and flags makes the replacement cover exactly the same
		// linked text.
		int flags = strBuilder.getSpanFlags(span);
		ClickableSpan clickable = new ClickableSpan() {
			public void onClick(View view) {
				// hand the link url to the registered listener
				if(_onLinkClickListener != null)
				{
					_onLinkClickListener.onClick(span.getURL());
				}
			}

			@Override
			public void updateDrawState(TextPaint ds)
			{
				super.updateDrawState(ds);
				// The link keeps the colour applied by the base class but loses its underline.
				ds.setUnderlineText(false);
			}
		};
		strBuilder.setSpan(clickable, start, end, flags);
		// Removing the URLSpan leaves only the ClickableSpan, so a tap reaches the listener
		// instead of also opening the URL.
		strBuilder.removeSpan(span);
	}
	
	public interface OnLinkClickListener
	{
		public void onClick(String url);
	}
}
