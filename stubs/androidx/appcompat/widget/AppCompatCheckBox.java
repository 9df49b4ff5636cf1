// Stand-in for androidx.appcompat.widget.AppCompatCheckBox: the framework CheckBox (appcompat only adds tinting).
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class AppCompatCheckBox extends android.widget.CheckBox {
    public AppCompatCheckBox(Context context, AttributeSet attrs) {
        // AppCompat passes its own checkboxStyle attribute here, not the framework's.
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public AppCompatCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
