// Stand-in for androidx.constraintlayout.widget.Group: its visibility (and elevation) is applied to
// all the views it references.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class Group extends ConstraintHelper {
    public Group(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Group(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        applyToReferenced();
    }

    @Override
    public void setElevation(float elevation) {
        super.setElevation(elevation);
        applyToReferenced();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        applyToReferenced();
    }

    private void applyToReferenced() {
        int visibility = getVisibility();
        float elevation = getElevation();
        for (View v : referencedViews()) {
            if (v.getVisibility() != visibility) v.setVisibility(visibility);
            if (elevation > 0) v.setTranslationZ(v.getTranslationZ() + elevation);
        }
    }

    @Override
    public void updatePreLayout(ConstraintLayout container) {
        int visibility = getVisibility();
        for (View v : referencedViews()) {
            if (v.getVisibility() != visibility) v.setVisibility(visibility);
        }
    }
}
