// Stand-in for androidx.appcompat.app.AppCompatActivity: a FragmentActivity (lifecycle, view
// models, supportFragmentManager) whose content goes into a ContentFrameLayout carrying
// android.R.id.content, as AppCompat's sub-decor does.
package androidx.appcompat.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.ContentFrameLayout;
import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
    private ContentFrameLayout mContentFrame;

    public AppCompatActivity() {
    }

    /**
     * AppCompat throws IllegalStateException when the theme does not descend from Theme.AppCompat
     * and builds a sub-decor with an action bar; this stub checks no theme and adds only this bare
     * frame.
     */
    private ContentFrameLayout ensureContentFrame() {
        if (mContentFrame == null) {
            ViewGroup windowContent = getWindow().getDecorView().findViewById(android.R.id.content);
            ContentFrameLayout frame = new ContentFrameLayout(this);
            windowContent.setId(View.NO_ID);
            frame.setId(android.R.id.content);
            windowContent.addView(frame, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mContentFrame = frame;
        }
        return mContentFrame;
    }

    @Override
    public void setContentView(int layoutResID) {
        ViewGroup frame = ensureContentFrame();
        frame.removeAllViews();
        LayoutInflater.from(this).inflate(layoutResID, frame);
        onContentChanged();
    }

    @Override
    public void setContentView(View view) {
        ViewGroup frame = ensureContentFrame();
        frame.removeAllViews();
        frame.addView(view);
        onContentChanged();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ViewGroup frame = ensureContentFrame();
        frame.removeAllViews();
        frame.addView(view, params);
        onContentChanged();
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        ensureContentFrame().addView(view, params);
        onContentChanged();
    }
}
