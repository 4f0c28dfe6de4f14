/*
 * Turns a font provider fetch into the app's own FetchResult, copying each returned FontInfo into
 * a FontEntry in the same order.
 */
package fonts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.CancellationSignal;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

/**
 * Asks the font provider for the fonts of a request, through androidx's FontsContractCompat.
 */
class FontQuery {

    static FontProvider.FetchResult query(Context context, FontRequest fontRequest, CancellationSignal cancellationSignal) throws PackageManager.NameNotFoundException {
        // Blocks while the provider is queried; throws NameNotFoundException when the provider's
        // package is not found.
        FontsContractCompat.FontFamilyResult result = FontsContractCompat.fetchFonts(context, cancellationSignal, fontRequest);
        FontsContractCompat.FontInfo[] fonts = result.getFonts();
        FontProvider.FontEntry[] entries = null;
        // A result without fonts passes null entries on, with its status code still set.
        if (fonts != null) {
            entries = new FontProvider.FontEntry[fonts.length];
            for (int i = 0; i < fonts.length; i++) {
                entries[i] = FontProvider.FontEntry.create(fonts[i].getUri(), fonts[i].getTtcIndex(), fonts[i].getWeight(), fonts[i].isItalic(), fonts[i].getResultCode());
            }
        }
        return FontProvider.FetchResult.create(result.getStatusCode(), entries);
    }
}
