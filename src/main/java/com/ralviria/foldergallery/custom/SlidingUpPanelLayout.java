/*
 * Adds nothing to the library's panel. The three constructors pass straight through, the
 * two-argument one being the one layout inflation from XML uses.
 */
package com.ralviria.foldergallery.custom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The picture screen's sliding panel, as the umano library lays it out.
 */
public class SlidingUpPanelLayout extends com.sothree.slidinguppanel.SlidingUpPanelLayout {

    public SlidingUpPanelLayout(Context context) {
        super(context);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
