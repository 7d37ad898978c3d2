package shadow;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import com.google.android.material.color.MaterialColors;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.resources.MaterialAttributes;

import com.google.android.material.R;

public class ShadowPainter {

    private final float density;
    private final int keyAlpha;
    private final int shadowColor;
    private final boolean enabled;

    public ShadowPainter(Context context) {
        this.enabled = MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        this.shadowColor = MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0);
        this.keyAlpha = MaterialColors.getColor(context, R.attr.colorSurface, 0);
        Resources resources = context.getResources();
        this.density = resources.getDisplayMetrics().density;
    }

    private boolean isShadowColor(int color) {
        // Alpha is forced to opaque before comparing, so translucent variants of the key color
        // also match.
        int alpha = ColorUtils.setAlphaComponent(color, 0xff);
        return alpha == this.keyAlpha;
    }

    /**
     * Maps an overlap in pixels to a 0..1 blend factor by converting to dp and then log-scaling.
     * For example, overlap 2 at density 2 gives 1 dp; log1p(1)=0.693, and (0.693*4.5+2)/100 gives
     * about 0.051. A zero or negative overlap or density gives 0.
     */
    public float computeBlur(float overlap) {
        if (!(this.density <= 0f) && !(overlap <= 0f)) {
            overlap /= this.density;
            float exp = (float) Math.log1p(overlap);
            return Math.min(((exp * 4.5f) + 2f) / 100f, 1f);
        } else {
            return 0f;
        }
    }

    public int applyShadow(int color, float overlap) {
        float blur = computeBlur(overlap);
        // Blends at full alpha, then restores the input color's own alpha.
        int baseColor = ColorUtils.setAlphaComponent(color, 0xff);
        int shadow = MaterialColors.layer(baseColor, this.shadowColor, blur);
        int alpha = Color.alpha(color);
        return ColorUtils.setAlphaComponent(shadow, alpha);
    }

    public int maybeApplyShadow(int color, float overlap) {
        return this.enabled && this.isShadowColor(color) ? this.applyShadow(color, overlap) : color;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

}
