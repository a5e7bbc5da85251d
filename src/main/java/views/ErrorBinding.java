/*
 * Holds the overlay's root, message and retry button; the tests show the root turning visible on
 * main-frame or SSL errors and hidden again by retry.
 */
package views;

import android.widget.FrameLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

/** The error overlay included in activity_main. */
public final class ErrorBinding {
    public final FrameLayout root;
    public final MaterialTextView errorText;
    public final MaterialButton retryButton;

    public ErrorBinding(FrameLayout root, MaterialTextView errorText, MaterialButton retryButton) {
        this.root = root;
        this.errorText = errorText;
        this.retryButton = retryButton;
    }
}
