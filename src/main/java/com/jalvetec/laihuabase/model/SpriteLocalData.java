/*
 * Holds a sprite's mutable drawing and editor state behind plain getters and setters. Every getter
 * returns the stored object itself, and every setter keeps the reference it is given. So a RectF,
 * Matrix, list or bitmap read from one instance and changed elsewhere changes this state too, and
 * two instances given the same object share it. The no-argument constructor starts from an empty
 * box and an identity matrix, and each instance draws a new random UUID string when it is created.
 */
package com.jalvetec.laihuabase.model;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.airbnb.lottie.LottieComposition;
import com.jalvetec.androidsvg.SVG;
import com.jalvetec.androidsvg.SVGPath;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Runtime state of a sprite (never saved to json): its matrix on the canvas, the box it is drawn
 * in, loaded content and editor flags. endTime is seconds from the scene start.
 */
public class SpriteLocalData {
    private RectF viewbox;
    private Matrix matrix;
    /**
     * A new random id for each construction; setLocalUUID overwrites it.
     */
    private String localUUID = UUID.randomUUID().toString();
    private float rotate = 0f;
    /**
     * Scales and ratio start at 1, meaning the size is left unchanged until they are set.
     */
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float ratio = 1f;
    private float endTime = 0f;
    private boolean select = false;
    private boolean delete = false;
    /**
     * A new instance counts as just added, with the replace button hidden.
     */
    private boolean firstAdd = true;
    private boolean showReplaceBtn = false;
    private LottieComposition lottieComposition;
    /**
     * paths and svgViewPort start as empty objects rather than null, while lottieComposition, svg
     * and svgBitmap stay null until set.
     */
    private ArrayList<SVGPath> paths = new ArrayList<>();
    private RectF svgViewPort = new RectF();
    private SVG svg;
    private Bitmap svgBitmap;

    public SpriteLocalData() {
        this(new RectF(), new Matrix());
    }

    /**
     * Keeps the given box and matrix without copying them; passing null leaves those fields null.
     */
    public SpriteLocalData(RectF viewbox, Matrix matrix) {
        this.viewbox = viewbox;
        this.matrix = matrix;
    }

    /**
     * Returns the live RectF, so changing it changes this instance's box.
     */
    public RectF getViewbox() { return viewbox; }

    public void setViewbox(RectF viewbox) { this.viewbox = viewbox; }

    public Matrix getMatrix() { return matrix; }

    public void setMatrix(Matrix matrix) { this.matrix = matrix; }

    public String getLocalUUID() { return localUUID; }

    public void setLocalUUID(String localUUID) { this.localUUID = localUUID; }

    public float getRotate() { return rotate; }

    public void setRotate(float rotate) { this.rotate = rotate; }

    public float getScaleX() { return scaleX; }

    public void setScaleX(float scaleX) { this.scaleX = scaleX; }

    public float getScaleY() { return scaleY; }

    public void setScaleY(float scaleY) { this.scaleY = scaleY; }

    public float getRatio() { return ratio; }

    public void setRatio(float ratio) { this.ratio = ratio; }

    public float getEndTime() { return endTime; }

    public void setEndTime(float endTime) { this.endTime = endTime; }

    public boolean isSelect() { return select; }

    public void setSelect(boolean select) { this.select = select; }

    public boolean isDelete() { return delete; }

    public void setDelete(boolean delete) { this.delete = delete; }

    public boolean getFirstAdd() { return firstAdd; }

    public void setFirstAdd(boolean firstAdd) { this.firstAdd = firstAdd; }

    public boolean getShowReplaceBtn() { return showReplaceBtn; }

    public void setShowReplaceBtn(boolean showReplaceBtn) { this.showReplaceBtn = showReplaceBtn; }

    public LottieComposition getLottieComposition() { return lottieComposition; }

    public void setLottieComposition(LottieComposition lottieComposition) { this.lottieComposition = lottieComposition; }

    public ArrayList<SVGPath> getPaths() { return paths; }

    public void setPaths(ArrayList<SVGPath> paths) { this.paths = paths; }

    public RectF getSvgViewPort() { return svgViewPort; }

    public void setSvgViewPort(RectF svgViewPort) { this.svgViewPort = svgViewPort; }

    public SVG getSvg() { return svg; }

    public void setSvg(SVG svg) { this.svg = svg; }

    public Bitmap getSvgBitmap() { return svgBitmap; }

    public void setSvgBitmap(Bitmap svgBitmap) { this.svgBitmap = svgBitmap; }
}
