/*
 * Replaces three ZoomButtonsController methods with empty ones, so code that calls them under
 * Robolectric never touches the controller's state.
 */
package org.robolectric.host;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Host side of Robolectric: its ZoomButtonsController shadow skips the real constructor, so the
 * map view's zoom calls would meet null fields. The zoom buttons are the device's; here they do nothing.
 */
@Implements(ZoomButtonsController.class)
public class ZoomButtonsShadow extends ShadowZoomButtonsController {
    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    /**
     * Showing or hiding does nothing either; isVisible is left to the parent shadow.
     */
    @Implementation
    protected void setVisible(boolean visible) {
    }
}
