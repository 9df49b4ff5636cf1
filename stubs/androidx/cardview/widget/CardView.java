// Stand-in for androidx.cardview.widget.CardView: a FrameLayout drawn on a rounded, coloured
// background with an elevation, clipped to its rounded outline.
package androidx.cardview.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {
    private final GradientDrawable mBackground = new GradientDrawable();
    private float mRadius;

    public CardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The default is always white here; CardView picks a light or dark default from the
        // theme's colorBackground when cardBackgroundColor is unset.
        int color = Color.WHITE;
        float elevation = 0;
        int padding = -1, pl = 0, pt = 0, pr = 0, pb = 0;
        if (attrs != null) {
            String[] names = {"cardBackgroundColor", "cardCornerRadius", "cardElevation", "cardMaxElevation",
                    "cardUseCompatPadding", "cardPreventCornerOverlap", "contentPadding", "contentPaddingLeft",
                    "contentPaddingTop", "contentPaddingRight", "contentPaddingBottom"};
            int[] ids = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                ids[i] = context.getResources().getIdentifier(names[i], "attr", context.getPackageName());
            }
            for (int i = 0; i < names.length; i++) {
                if (ids[i] == 0) continue;
                TypedArray a = context.obtainStyledAttributes(attrs, new int[]{ids[i]});
                if (a.hasValue(0)) {
                    switch (i) {
                        case 0: {
                            ColorStateList csl = a.getColorStateList(0);
                            // Only the default colour is kept, which drops the state colours that
                            // CardView honours.
                            if (csl != null) color = csl.getDefaultColor();
                            break;
                        }
                        case 1:
                            mRadius = a.getDimension(0, 0);
                            break;
                        case 2:
                            elevation = a.getDimension(0, 0);
                            break;
                        // These three cases ignore their values; CardView adds shadow padding when
                        // cardUseCompatPadding is true.
                        case 3:
                            break;
                        case 4:
                            break;
                        case 5:
                            break;
                        case 6:
                            padding = a.getDimensionPixelSize(0, 0);
                            break;
                        case 7:
                            pl = a.getDimensionPixelSize(0, 0);
                            break;
                        case 8:
                            pt = a.getDimensionPixelSize(0, 0);
                            break;
                        case 9:
                            pr = a.getDimensionPixelSize(0, 0);
                            break;
                        default:
                            pb = a.getDimensionPixelSize(0, 0);
                            break;
                    }
                }
                a.recycle();
            }
        }
        mBackground.setColor(color);
        mBackground.setCornerRadius(mRadius);
        setBackground(mBackground);
        setClipToOutline(true);
        setElevation(elevation);
        // Here contentPadding overrides every per-side value; in CardView, each
        // contentPaddingLeft, Top, Right and Bottom overrides it.
        if (padding >= 0) setContentPadding(padding, padding, padding, padding);
        else if (pl != 0 || pt != 0 || pr != 0 || pb != 0) setContentPadding(pl, pt, pr, pb);
    }

    public void setContentPadding(int left, int top, int right, int bottom) {
        setPadding(left, top, right, bottom);
    }
}
