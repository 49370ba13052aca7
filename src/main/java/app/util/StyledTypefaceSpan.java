/*
 * Span that puts one given Typeface on the paint for both measuring and drawing, so measured width
 * matches the rendered text.
 */
package app.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A TypefaceSpan that applies the given typeface, faking the bold and italic
 * styles of the current paint that the typeface itself lacks.
 */
public class StyledTypefaceSpan extends TypefaceSpan {
	private final Typeface typeface;

	/**
	 * The family name only reaches TypefaceSpan. Both overrides below replace its paint handling
	 * and never call super.
	 */
	public StyledTypefaceSpan(String defaultFontFamily, Typeface typeface) {
		super(defaultFontFamily);
		this.typeface = typeface;
	}

	private static void applyTypeface(Paint paint, Typeface tf) {
		int oldStyle;
		Typeface old = paint.getTypeface();
		if (old == null) {
			oldStyle = 0;
		} else {
			oldStyle = old.getStyle();
		}

		// Takes the styles the old typeface had that the new one lacks. For example, old
		// BOLD_ITALIC with new BOLD leaves only ITALIC, applied as a -0.25 skew. A paint with no
		// typeface fakes nothing.
		int fakeStyle = oldStyle & ~tf.getStyle();
		if ((fakeStyle & Typeface.BOLD) != 0) {
			paint.setFakeBoldText(true);
		}
		if ((fakeStyle & Typeface.ITALIC) != 0) {
			paint.setTextSkewX(-0.25f);
		}

		paint.setTypeface(tf);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		applyTypeface(ds, typeface);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		applyTypeface(paint, typeface);
	}
}
