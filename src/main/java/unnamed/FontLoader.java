package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Replaces one of the system typefaces (Typeface.SERIF, Typeface.MONOSPACE, ...) with a font from
 * the assets, so views and code that use that typeface show the brand font.
 */
public final class FontLoader {
    private FontLoader() {
    }

    public static void loadFont(Context context, String typefaceName, String assetPath) {
        Typeface font = Typeface.createFromAsset(context.getAssets(), assetPath);
        try {
            Field field = Typeface.class.getDeclaredField(typefaceName);
            field.setAccessible(true);
            field.set(null, font);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e("FontLoader", "cannot replace typeface " + typefaceName, e);
        }
    }
}
