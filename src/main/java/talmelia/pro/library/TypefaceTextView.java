/*
 * Sets the shared static typeface from AppUtils.appTypeface when the view is built from layout
 * attributes.
 */
package talmelia.pro.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import app.util.AppUtils;

/**
 * A TextView in the app's text typeface.
 */
public class TypefaceTextView extends TextView {

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(AppUtils.appTypeface);
    }
}
