/*
 * Custom view that draws a round music button at its centre. The picture is a rotated ring with a
 * sweep gradient, a short radial line, and three filled discs on top. The paints and the gradient
 * are built once in init. Each onDraw works in a coordinate system moved to the view's centre and
 * converts every size from dp at draw time.
 */
package com.quaratro.ldsg.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * 音乐闪光灯 按钮
 * <p>
 */
public class MusicButtonView extends View {

    private Context context;
    private Paint              fillPaint;
    private Paint              strokePaint;
    private int viewWidth;
    private int viewHeight;

    /*======================================================================================
     * Constructors
     * ====================================================================================*/
    public MusicButtonView(Context context) {
        super(context);

        init(context);
    }

    public MusicButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public MusicButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);

    }
    /*======================================================================================
     * Methods
     * ====================================================================================*/
    private void init(Context context) {
        this.context = context;
        // fill paint
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // stroke paint
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        // A 44 dp stroke centred on the 78 dp circle covers radii 56 to 100 dp. The discs drawn
        // later hide everything inside 78 dp, so the visible ring runs from 78 to 100 dp.
        strokePaint.setStrokeWidth(dpToPx(44));

        // sweep gradient
        SweepGradient gradient = new SweepGradient(0, 0, new int[]{Color.parseColor("#005B19D0"), Color.parseColor("#ff7323FF")}, null);
        strokePaint.setShader(gradient);
    }

    public int dpToPx(float dpVal) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 3 dp at density
        // 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dpVal * context.getResources().getDisplayMetrics().density + 0.5f);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(viewWidth/2, viewHeight/2);
        canvas.save();

        // The half turn moves the gradient's seam, and the line drawn along +x, to the left side
        // of the button.
        canvas.rotate(180);
        fillPaint.setColor(Color.parseColor("#5B19D0"));
        // The ring uses strokePaint. The colour just set on fillPaint takes effect in the line
        // drawn next.
        canvas.drawCircle(0,0,dpToPx(78), strokePaint);



        fillPaint.setStrokeWidth(dpToPx(3));
        canvas.drawLine(0,0,dpToPx(108),0, fillPaint);

        // This undoes only the rotation. The discs are rotation-symmetric and still use the
        // centred origin.
        canvas.restore();

        // Width 0 is a hairline stroke, so each disc below is drawn at its given radius without
        // the 3 dp line width.
        fillPaint.setStrokeWidth(0);

        fillPaint.setColor(Color.parseColor("#338942FF"));
        // Three discs at 78, 71 and 64 dp, each drawn over the last, give two translucent bands
        // and an opaque core.
        canvas.drawCircle(0,0,dpToPx(78), fillPaint);

        fillPaint.setColor(Color.parseColor("#475B19D0"));
        canvas.drawCircle(0,0,dpToPx(71), fillPaint);

        fillPaint.setColor(Color.parseColor("#5B19D0"));
        canvas.drawCircle(0,0,dpToPx(64), fillPaint);


        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;
    }
}
