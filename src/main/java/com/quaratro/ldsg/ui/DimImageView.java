/*
 * Draws the image, then, when dimming is on, a filled circle in a fixed colour centred on the
 * view. Its radius is half the view width. onSizeChanged stores the size and radius, and onDraw
 * reads them.
 */
package com.quaratro.ldsg.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.quaratro.ldsg.pro.R;

/**
 * ImageView that can draw a dimming circle over its content
 * <p>
 */
public class DimImageView extends AppCompatImageView {

    private Paint paint;
    private int viewWidth;
    private int viewHeight;
    private int radius;

    /**
     * Only the two-argument constructor sets this. It uses the first DimImageView attribute, and
     * true when that attribute is absent. The one- and three-argument constructors leave it false,
     * so those views draw no circle.
     */
    private boolean  dimEnabled;

    /*======================================================================================
     * Constructors
     * ====================================================================================*/
    public DimImageView(Context context) {
        super(context);
        initPaint(context);
    }

    public DimImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DimImageView);
        dimEnabled = array.getBoolean(0, true);
        array.recycle();

        initPaint(context);
    }

    public DimImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }
    /*======================================================================================
     * Methods
     * ====================================================================================*/

    private void initPaint(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(context, R.color.black600));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (dimEnabled) {
            canvas.save();
            // Moving the origin to the centre lets the circle be drawn at (0, 0). save and restore
            // keep this shift from affecting later drawing.
            canvas.translate(viewWidth / 2, viewHeight / 2);
            canvas.drawCircle(0, 0, radius, paint);
            canvas.restore();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;
        // The radius comes from the width alone. For example, a 200x300 view gets a circle of
        // radius 100 centred at (100, 150): it touches the left and right edges and leaves 50 px
        // free above and below.
        radius = w / 2;
    }
}
