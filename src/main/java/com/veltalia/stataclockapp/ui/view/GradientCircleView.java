/*
 * A text view drawn inside a colored ring whose color reflects a connection state. The circleSize
 * attribute picks one of two variants. The big one has a white disc behind the text, a 20-pixel
 * ring and state-colored text; the small one has only a 10-pixel ring. onMeasure sizes the ring
 * rectangle, and onDraw paints the disc, the text and the ring in that order.
 */
package com.veltalia.stataclockapp.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

import com.veltalia.stataclockapp.R;

public class GradientCircleView extends AppCompatTextView {

    public enum State {
        CONNECTED,
        PENDING,
        DISCONNECTED,
        NONE
    }

    /**
     * Null until the first measure; until then onDraw draws only the text.
     */
    private RectF rectF;
    Paint bgPaint, circlePaint;
    /**
     * Defaults to true, which also covers the context-only constructor, where no attributes are
     * read.
     */
    boolean big = true;
    private int strokeWidth;

    public GradientCircleView(Context context) {
        super(context);
        init();
    }

    /**
     * initAttrs runs before init because init chooses the stroke width from big.
     */
    public GradientCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        init();
    }

    public GradientCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(context, attrs);
        init();
    }

    /**
     * circlePaint is created before setState is called, since setState colors it. New views start
     * in CONNECTED.
     */
    private void init() {
        bgPaint = new Paint();
        bgPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.white));
        bgPaint.setAntiAlias(true);

        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.STROKE);
        strokeWidth = big ? 20 : 10;
        circlePaint.setStrokeWidth(strokeWidth);
        circlePaint.setAntiAlias(true);
        setState(State.CONNECTED);
    }

    /**
     * Any other state, including NONE, falls back to the secondary text color. Only the big
     * variant recolors the text; the small one changes just the ring.
     */
    public void setState(State state) {
        int colorToUse;
        switch (state) {
            case CONNECTED: colorToUse = R.color.colorPrimary;
                break;
            case PENDING: colorToUse = R.color.yellow;
                break;
            case DISCONNECTED: colorToUse = R.color.red;
                break;
            default: colorToUse = R.color.colorSecondaryText;
                break;
        }

        int color = ContextCompat.getColor(getContext(), colorToUse);
        if(big) {
            setTextColor(color);
        }
        circlePaint.setColor(color);
        invalidate();
    }

    void initAttrs(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GradientCircleView);
            String circleSize = a.getString(R.styleable.GradientCircleView_circleSize);
            // A missing attribute or the value "big" selects the big variant; any other value
            // selects small.
            big = circleSize == null || circleSize.equals("big");
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the sizes from the specs whatever their mode, so the view fills the space the
        // parent offers.
        int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        this.setMeasuredDimension(parentWidth, parentHeight);

        // The oval is inset by the full stroke width. With a 200 by 200 view and a 20-pixel stroke
        // it spans 20 to 180, and since the stroke is centered on that line the ring covers 10 to
        // 30 pixels from each edge.
        rectF = new RectF(strokeWidth,
                strokeWidth,
                parentWidth - strokeWidth,
                parentHeight - strokeWidth);
        // The text view is measured to the same size, so the ring stays inside the view.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(parentHeight, View.MeasureSpec.EXACTLY));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (rectF == null) {
            super.onDraw(canvas);
        } else {
            // The background paint keeps the default fill style, so the full sweep fills a white
            // oval behind the text. The ring is drawn after the text so it sits on top.
            if(big) {
                canvas.drawArc(rectF, 0, 360, false, bgPaint);
            }
            super.onDraw(canvas);
            canvas.drawArc(rectF, 0, 360, false, circlePaint);
        }
    }
}
