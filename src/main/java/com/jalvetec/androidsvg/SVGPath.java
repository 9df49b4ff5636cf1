package com.jalvetec.androidsvg;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * One drawable shape of an SVG document as an android Path with the paints it is drawn with:
 * strokePaint / fillPaint are null when the shape has no stroke / no fill. length is filled in by
 * callers that measure the path.
 */
public class SVGPath {
    public Path path;
    public Paint strokePaint;
    public Paint fillPaint;
    public String id;
    public float opacity;
    public float length;

    public SVGPath(Path path, Paint strokePaint, Paint fillPaint, String id, float opacity) {
        this.path = path;
        this.strokePaint = strokePaint;
        this.fillPaint = fillPaint;
        this.id = id;
        this.opacity = opacity;
    }

    /** Nothing of the shape would show: no opacity, or neither a visible stroke nor a visible fill. */
    public boolean isTransparent() {
        if (opacity <= 0f) return true;
        boolean stroke = strokePaint != null && strokePaint.getAlpha() > 0;
        boolean fill = fillPaint != null && fillPaint.getAlpha() > 0;
        return !stroke && !fill;
    }
}
