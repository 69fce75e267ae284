/*
 * Loads a font file from the app's assets and writes it by reflection into the static Typeface
 * field whose name the caller passes. An unknown field name or refused access only prints a stack
 * trace, and the old face stays.
 */
package app.lock.core.base.data;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's static default faces (SERIF, SANS_SERIF, ...) with a font from the
 * assets, so that every view using that face shows the app's font.
 */
public class FontUtils {

    public static void setFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        try {
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            // The null target is allowed because the field is static; the new face is seen by any
            // code that reads that field afterwards.
            field.set(null, typeface);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
