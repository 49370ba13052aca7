package talmelia.pro.library.commons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.util.AppUtils;

/**
 * Draws a white filled bar whose top edge dips into a round notch centred horizontally, with a
 * soft shadow around the shape.
 */
public class CurvedBottomButtonsBar extends View {

	private Path path;
	private Paint paint;
	public int width, height;
	/**
	 * The flat top edge sits this far below the view's top, the same as the shadow blur, so the
	 * upper shadow stays inside the view.
	 */
	public final int topInset = 6;
	double curveAngle, curveRadius, controlDx, controlDy;
	
	public CurvedBottomButtonsBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Set measurements for path curve control
		curveAngle = Math.PI/10;
		// With angle π/10 (18°), controlDx ≈ 0.309·r and controlDy ≈ 0.951·r; for r = 100 px that
		// is about 31 and 95.
		curveRadius = AppUtils.dpToPx(40);
		controlDx = curveRadius*Math.sin(curveAngle);
		controlDy = curveRadius*Math.cos(curveAngle);
		
		init();
	}

	private void init() {
		// Backing path
		path = new Path();
		
		paint = new Paint();
		
		// Clear view background
		this.setBackgroundColor(Color.TRANSPARENT);
		
		// Prepare paint
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.parseColor("#ffffff"));

		// Add a light gray shadow around the view's shape
		int shadowSize = 6;		paint.setShadowLayer(shadowSize, 0, 0, Color.parseColor("#e8e8e8"));

		// Draw with a software layer
		this.setLayerType(LAYER_TYPE_SOFTWARE, paint);
	}

	@Override 
	protected void onDraw(Canvas canvas)  {
		super.onDraw(canvas); 

		// Reset path
		path.reset();
		
		// Set flat top edge of view
		path.moveTo(0, topInset);

		// Prepare curve control points
		Point controlPrep, controlPrepL, controlPrepR;

		// Left side
		controlPrep = new Point((int)(width/2 - curveRadius / Math.cos(curveAngle)), topInset);
		// The shoulder curve starts controlDx left of its corner point at about w/2 − 1.051·r. It
		// ends where the notch arc begins.
		controlPrepL = new Point((int)(controlPrep.x - controlDx), topInset);

		// Straight line to the start of the curve on the left side
		path.lineTo(controlPrepL.x, controlPrepL.y);

		// Create curved center arc with cubic bezier
		path.cubicTo(controlPrep.x, controlPrep.y, controlPrep.x, controlPrep.y,(int)(width/2 - controlDy), (int)(topInset+controlDx));

		// Use arc to create center button "groove"
		Point cornerTopLeft = new Point((int)(width/2 - curveRadius), (int)(topInset - curveRadius));
		Point cornerBottomRight = new Point((int)(width/2 + curveRadius), (int)(topInset + curveRadius));
		// The arc starts at 162° (lower left of the centre) and sweeps −144° through the bottom
		// (90°) to 18°, mirroring the left shoulder.
		path.arcTo(new RectF(cornerTopLeft.x, cornerTopLeft.y, cornerBottomRight.x, cornerBottomRight.y), 180 - (int)Math.toDegrees(curveAngle), (int)Math.toDegrees(curveAngle)*2 - 180);

		// Right side
		controlPrepR = new Point((int)(width/2 + curveRadius / Math.cos(curveAngle)), topInset);
		Point controlPrepR2 = new Point((int)(controlPrepR.x + controlDx), topInset);

		// Use cubic bezier to round right side of center "groove"
		path.cubicTo(controlPrepR.x, controlPrepR.y, controlPrepR.x, controlPrepR.y, controlPrepR2.x, controlPrepR2.y);

		// Extend path to right edge of the view
		path.lineTo(width, topInset);

		// Draw to bottom of view width and height
		path.lineTo(width, height);
		path.lineTo(0,height);
		
		// Create closed shape
		path.close();
		
		// Draw path to canvas with paint
		canvas.drawPath(path, paint);
	}


	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Cached for onDraw. Both stay 0 until the first size change, so earlier draws produce an
		// empty shape.
		width = this.getWidth();
		height = this.getHeight();
	}

}
