/*
 * A text view that carries an EMPTY, INVITED or CONNECTED tag in its public state field. setState
 * only stores the value and does not redraw or restyle the view, and the field is null until set.
 */
package com.veltalia.stataclockapp.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class CircularNumberView extends AppCompatTextView {

    public enum State {
        EMPTY,
        INVITED,
        CONNECTED
    }

    public State state;

    public CircularNumberView(Context context) {
        super(context);
    }

    public CircularNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setState(State state) {
        this.state = state;
    }
}
