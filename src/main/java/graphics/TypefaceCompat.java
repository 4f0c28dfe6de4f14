/*
 * Converts the app's font entries back into FontInfo objects, in order, and lets androidx build
 * the Typeface from them.
 */
package graphics;

import android.content.Context;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import androidx.core.provider.FontsContractCompat;

import fonts.FontProvider;

/**
 * Builds a typeface from font entries, through androidx's TypefaceCompat.
 */
public class TypefaceCompat {

    public static Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal, FontProvider.FontEntry[] entries, int style) {
        // entries must not be null; an empty array gives an empty FontInfo array.
        FontsContractCompat.FontInfo[] fonts = new FontsContractCompat.FontInfo[entries.length];
        for (int i = 0; i < entries.length; i++) {
            fonts[i] = new FontsContractCompat.FontInfo(entries[i].getUri(), entries[i].getTtcIndex(), entries[i].getWeight(), entries[i].isItalic(), entries[i].getResultCode());
        }
        // Fully qualified because this class shares the name TypefaceCompat.
        return androidx.core.graphics.TypefaceCompat.createFromFontInfo(context, cancellationSignal, fonts, style);
    }
}
