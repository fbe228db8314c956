// Stand-in for BlurView: a plain frame that shows its children; the blur renderer is not rebuilt.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {
    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This and the setters below ignore their arguments, unlike BlurView.
     */
    public BlurView setupWith(ViewGroup root) {
        return this;
    }

    public BlurView windowBackground(Drawable background) {
        return this;
    }

    public BlurView blurAlgorithm(RenderScriptBlur algorithm) {
        return this;
    }

    public BlurView blurRadius(float radius) {
        return this;
    }
}
