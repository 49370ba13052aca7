/*
 * ScrollView that forwards every scroll position change, not just overscroll, to an optional
 * OverscrollListener, passing the new and old offsets.
 */
package talmelia.pro.library.commons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import app.util.OverscrollListener;

public class ScrollViewOverscroll extends ScrollView {
	public ScrollViewOverscroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Stays null until setScrollViewListener is called; setting null again stops forwarding.
	 */
	private OverscrollListener scrollListener = null; 
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollListener != null) {
			scrollListener.onOverscrolled(this, l, t, oldl, oldt);
		}
	}
	
	public void setScrollViewListener(OverscrollListener listener) {
		scrollListener = listener;
	}	
}
