package shadow;

import android.content.Context;
import android.graphics.Color;

import com.google.android.material.color.MaterialColors;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.resources.MaterialAttributes;

import com.google.android.material.R;

public class ShadowPainter {

    private final float density;
    private final int colorSurface;
    private final int elevationOverlayColor;
    private final boolean enabled;

    public ShadowPainter(Context context) {
        this.enabled = MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        this.elevationOverlayColor = MaterialColors.getColor(context, R.attr.elevationOverlayColor, Color.TRANSPARENT);
        this.colorSurface = MaterialColors.getColor(context, R.attr.colorSurface, Color.TRANSPARENT);
        this.density = context.getResources().getDisplayMetrics().density;
    }

    private boolean isThemeSurfaceColor(int color) {
        // Alpha is forced to opaque before comparing, so translucent variants of the surface color
        // also match.
        int opaqueColor = ColorUtils.setAlphaComponent(color, 0xff);
        return opaqueColor == this.colorSurface;
    }

    /**
     * Maps an elevation in pixels to a 0..1 blend factor by converting to dp and then log-scaling.
     * For example, elevation 2 at density 2 gives 1 dp; log1p(1)=0.693, and (0.693*4.5+2)/100 gives
     * about 0.051. A zero or negative elevation or density gives 0.
     */
    public float calculateOverlayAlphaFraction(float elevation) {
        if (!(this.density <= 0f) && !(elevation <= 0f)) {
            elevation /= this.density;
            float logElevationDp = (float) Math.log1p(elevation);
            return Math.min(((logElevationDp * 4.5f) + 2f) / 100f, 1f);
        } else {
            return 0f;
        }
    }

    public int compositeOverlay(int color, float elevation) {
        float overlayAlphaFraction = calculateOverlayAlphaFraction(elevation);
        // Blends at full alpha, then restores the input color's own alpha.
        int baseColor = ColorUtils.setAlphaComponent(color, 0xff);
        int overlayColorOpaque = MaterialColors.layer(baseColor, this.elevationOverlayColor, overlayAlphaFraction);
        int alpha = Color.alpha(color);
        return ColorUtils.setAlphaComponent(overlayColorOpaque, alpha);
    }

    public int compositeOverlayIfNeeded(int color, float elevation) {
        return this.enabled && this.isThemeSurfaceColor(color) ? this.compositeOverlay(color, elevation) : color;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

}
