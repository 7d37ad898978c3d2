/*
 * Loads drawables by resource id, trying AppCompatResources first and falling back to
 * ResourcesCompat on the framework resources. A static flag remembers when the AppCompat classes
 * are missing so later calls go straight to the fallback. Both public methods route through
 * loadDrawableInternal: loadDrawable uses one context for both roles and a given theme, while
 * loadDrawableWithContext separates the caller's context from the context owning the resource and
 * passes no theme.
 */
package app.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.appcompat.view.ContextThemeWrapper;

public final class DrawableLoader {

    /**
     * Set to false on the first NoClassDefFoundError and never set back; volatile makes that
     * change visible to other threads.
     */
    private static volatile boolean appCompatResourcesEnabled = true;

    public static Drawable loadDrawable(Context context, int resourceId, Resources.Theme theme) {
        return loadDrawableInternal(context, context, resourceId, theme);
    }

    public static Drawable loadDrawableWithContext(Context context, Context targetContext, int resourceId) {
        return loadDrawableInternal(context, targetContext, resourceId, null);
    }

    // Tries the compat loader first and falls back to framework resources when it is unavailable or fails.
    private static Drawable loadDrawableInternal(Context context, Context targetContext, int resourceId, Resources.Theme theme) {
        try {
            if (appCompatResourcesEnabled) {
                return loadFromAppCompat(targetContext, resourceId, theme);
            }
        } catch (NoClassDefFoundError e) {
            // After disabling AppCompat, control falls through to the framework load below.
            appCompatResourcesEnabled = false;
        } catch (IllegalStateException e) {
            // The exception is rethrown only when both contexts belong to the same package.
            // Otherwise the drawable is loaded through ContextCompat using the other package's
            // context.
            if (context.getPackageName().equals(targetContext.getPackageName())) {
                throw e;
            }
            return ContextCompat.getDrawable(targetContext, resourceId);
        } catch (Resources.NotFoundException unused) {
        }
        // With no theme given, the target context's own theme is used.
        return loadFromFrameworkResources(targetContext, resourceId, theme == null ? targetContext.getTheme() : theme);
    }

    private static Drawable loadFromFrameworkResources(Context context, int resourceId, Resources.Theme theme) {
        return ResourcesCompat.getDrawable(context.getResources(), resourceId, theme);
    }

    private static Drawable loadFromAppCompat(Context context, int resourceId, Resources.Theme theme) {
        if (theme != null) {
            // Wrapping the context makes theme attributes referenced by the drawable resolve
            // against the given theme.
            context = new ContextThemeWrapper(context, theme);
        }
        return AppCompatResources.getDrawable(context, resourceId);
    }
}
