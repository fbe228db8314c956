// Stand-in for BlurView's RenderScript blur algorithm: nothing is blurred.
package eightbitlab.com.blurview;

import android.content.Context;

public class RenderScriptBlur {
    public RenderScriptBlur(Context context, boolean canModifyBitmap) {
    }
}
