/*
 * Rotates a view about the vertical axis through a given centre using a Camera, while pushing it
 * back along Z. Example with 0 to 90 degrees and depth 300 at half time: 45 degrees, depth 150
 * either way; at the end, depth 300 with reverse, 0 without.
 */
package com.kh.planning;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about the Y axis through its centre, from fromDegrees to toDegrees, pushed back by
 * depthZ: the depth grows over the run when reverse is set and shrinks to 0 otherwise.
 */
public class Rotate3dAnimation extends Animation {
    private final float FromDegrees;
    private final float ToDegrees;
    private final float CenterX;
    private final float CenterY;
    private final float DepthZ;
    private final boolean Reverse;
    private Camera TheCamera;

    public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
                             float depthZ, boolean reverse) {
        FromDegrees = fromDegrees;
        ToDegrees = toDegrees;
        CenterX = centerX;
        CenterY = centerY;
        DepthZ = depthZ;
        Reverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The Camera is created here because applyTransformation needs one for every frame.
        TheCamera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees = FromDegrees + (ToDegrees - FromDegrees) * interpolatedTime;
        float depth = Reverse ? DepthZ * interpolatedTime : DepthZ * (1.0f - interpolatedTime);
        Matrix matrix = t.getMatrix();

        // save and restore leave the Camera unchanged between frames, so each frame starts from no
        // rotation.
        TheCamera.save();
        TheCamera.translate(0.0f, 0.0f, depth);
        TheCamera.rotateY(degrees);
        TheCamera.getMatrix(matrix);
        TheCamera.restore();

        // Moving the centre to the origin before the camera matrix and back after makes the turn
        // pivot on the centre, not the top-left corner.
        matrix.preTranslate(-CenterX, -CenterY);
        matrix.postTranslate(CenterX, CenterY);
    }
}
