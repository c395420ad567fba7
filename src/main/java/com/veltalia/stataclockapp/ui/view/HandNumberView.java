/*
 * A text view subclass that adds no behavior. Its three constructors only forward to
 * AppCompatTextView, so it can be created in code or inflated from XML.
 */
package com.veltalia.stataclockapp.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class HandNumberView extends AppCompatTextView {
    public HandNumberView(Context context) {
        super(context);
    }

    public HandNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HandNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
