/*
 * Only declares the PanelStateListener callbacks for a panel's slide offset and for its collapsed,
 * expanded, anchored and shown states.
 */
package com.ralviria.foldergallery.view;

import android.view.View;

public class VerticalSlidingPanel {

    public interface PanelStateListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelAnchored(View panel);

        void onPanelShown(View panel);
    }
}
