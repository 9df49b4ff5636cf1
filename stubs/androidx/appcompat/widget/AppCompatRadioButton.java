// Stand-in for androidx.appcompat.widget.AppCompatRadioButton: the framework RadioButton (appcompat only adds tinting).
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class AppCompatRadioButton extends android.widget.RadioButton {
    public AppCompatRadioButton(Context context, AttributeSet attrs) {
        // AppCompat passes its own radioButtonStyle attribute here, not the framework's.
        this(context, attrs, android.R.attr.radioButtonStyle);
    }

    public AppCompatRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
