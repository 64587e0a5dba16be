/*
 * Sets the text size so a single line of text fits the view's width minus horizontal padding.
 * refitText binary-searches a pixel size between 2 and mMaxTextSize scaled by the display's
 * scaledDensity. It measures trial sizes with a separate Paint copied from the view's paint, then
 * applies the result. The fit is rerun on measure, on text change and on width change.
 */
package com.alrirel.badmintonumpire;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Auto fits textview text to fit inside the textview bounds.
 */

public class FontFitTextView extends AppCompatTextView
{
    // Attributes
    private Paint mTestPaint;

    /**
     * Multiplied by scaledDensity in refitText to give the upper bound in pixels.
     */
    private int mMaxTextSize = 25;

    public FontFitTextView(Context context)
    {
        super(context);
        initialise();
    }

    public FontFitTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialise();
    }

    private void initialise()
    {
        // Trial sizes go to this copy, so the view's own paint changes only when the final size is
        // applied.
        mTestPaint = new Paint();
        mTestPaint.set(this.getPaint());
    }

    /*
     * Re size the font so the specified text finishes on the current line
     * with the correct size
     */
    private void refitText(String text, int viewWidth)
    {
        // Width is 0 before layout, for example when text is set during construction; the current
        // size is then kept.
        if(viewWidth <= 0)
        {
            return;
        }

        int targetWidth = viewWidth - this.getPaddingLeft() - this.getPaddingRight();
        final float threshold = 0.5f; // How close we have to be

        // With a maximum of 25 and scaledDensity 2, hi starts at 50 px and lo at 2 px. Seven
        // halvings shrink the 48 px gap to 0.375, which ends the loop.
        float hi = mMaxTextSize * this.getResources().getDisplayMetrics().scaledDensity;
        float lo = 2;
        // Recopied on each fit so trial measurements use the view's current typeface and paint
        // settings.
        mTestPaint.set(this.getPaint());

        while((hi - lo) > threshold)
        {
            float size = (hi + lo) / 2;
            mTestPaint.setTextSize(size);
            // A size whose width exactly equals the target counts as too big.
            if(mTestPaint.measureText(text) >= targetWidth)
            {
                hi = size; // too big
            }
            else
            {
                lo = size; // too small
            }
        }
        // Use lo so that we undershoot rather than overshoot
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Super runs first so that getMeasuredHeight below has a value.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int height = getMeasuredHeight();
        refitText(this.getText().toString(), parentWidth);
        // The width is set to the full spec size, even when the spec would allow less.
        this.setMeasuredDimension(parentWidth, height);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after)
    {
        // getWidth is 0 until layout, so changes made before then are refitted later by onMeasure
        // or onSizeChanged.
        refitText(text.toString(), this.getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Only width matters to the fit, so height-only changes skip the refit.
        if(w != oldw)
        {
            refitText(this.getText().toString(), w);
        }
    }

    public int getMaxTextSize()
    {
        return mMaxTextSize;
    }

    public void setMaxTextSize(int maxTextSize)
    {
        // The new maximum takes effect at the next refit; no refit is triggered here.
        mMaxTextSize = maxTextSize;
    }
}
