// Stand-in for androidx.core.content.ContextCompat: Context helpers on the platform APIs.
package androidx.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;


public class ContextCompat {
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
