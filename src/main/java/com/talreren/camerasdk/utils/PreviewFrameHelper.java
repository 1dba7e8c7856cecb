/*
 * Maps points from a camera preview frame onto an overlay view, with the frame scaled to fill the
 * view. calculatePreviewScale must run first. It stores the view size, the scale factor and which
 * axis the scale was fitted to. reHandleIntArrary then scales four x,y pairs and shifts the
 * cropped axis by half the overflow, so the points line up with the centred frame.
 */
package com.talreren.camerasdk.utils;

import android.content.Context;
import android.util.Log;

import com.talreren.camerasdk.io.dcscamera.cameraview.Size;

public class PreviewFrameHelper {

    private Context context;
    private int statusBarHeight = -1;
    private float previewScale;
    private boolean dependOnWid;
    private int viewWidth=0,viewHeigth=0;


    public PreviewFrameHelper(Context context){
        this.context = context;
    }

    /**
     * Halves min with integer division until it is at most 1000. For example, 2500 becomes 1250
     * and then 625. Values of 1000 or less, including negatives, come back unchanged.
     */
    public static int calculateBorder(int min) {
        while (min > 1000) {
            min = (min / 2);
        }
        return min;
    }

    /**
     * @param previewSize: SDK方法返回的frame 尺寸
     * @param width:       overlay view的宽
     * @param height：     overlay view 的高
     */
    public void calculatePreviewScale(Size previewSize, int width, int height) {
        if (previewSize == null) {
            return;
        }
        viewHeigth = height;
        viewWidth = width;

        /* pic PreviewSize and overlay width map*/

        if (previewSize.getHeight() > previewSize.getWidth()) {
            if ((float) width / previewSize.getWidth() > (float) height / previewSize.getHeight()) {
                previewScale = (float) width / previewSize.getWidth();
                dependOnWid = true;
                Log.d("scaletype","0");
            } else {
                previewScale = (float) height / previewSize.getHeight();
                dependOnWid = false;
                Log.d("scaletype","1");
            }
        } else {
            if ((float) width / previewSize.getHeight() > (float) height / previewSize.getWidth()) {
                previewScale = (float) width / previewSize.getHeight();
                dependOnWid = true;
                Log.d("scaletype","2");
            } else {
                previewScale = (float) height / previewSize.getWidth();
                dependOnWid = false;
                Log.d("scaletype","3");
            }
        }
        Log.d("PreviewFrameHelper", " previewSize: " + previewSize.getWidth() + " * " + previewSize.getHeight() +"" +
                "previewscale: " + previewScale);
    }

    /*
        frame width height
     */
    public float[] reHandleIntArrary(int[] intArray, int width, int height, int topBarHeight) {

        // Even slots hold x and odd slots hold y. An input longer than eight values throws
        // ArrayIndexOutOfBoundsException, and a shorter one leaves the remaining slots at zero.
        float[] floatarray = new float[8];

        for (int i = 0; i < intArray.length; i++) {
                floatarray[i] = intArray[i] * previewScale;
        }

        if (dependOnWid) {

            Log.d("dependOnWid", "true");
            // The part of the scaled height beyond the view is split evenly top and bottom. With
            // height 1280, scale 1.5 and view height 1800, offset = (1920 - 1800) / 2 = 60, so
            // every y moves up by 60.
            float offset = (height * previewScale - viewHeigth) / 2.0f;
            floatarray[1] = floatarray[1] - offset;
            floatarray[3] = floatarray[3] - offset;
            floatarray[5] = floatarray[5] - offset;
            floatarray[7] = floatarray[7] - offset;
        } else {
            Log.d("dependOnHei", "true");
            // Same centring on the x axis: half of the scaled width beyond the view width is
            // subtracted from every x.
            float offset = (width * previewScale - viewWidth) / 2.0f;
            floatarray[0] = floatarray[0] - offset;
            floatarray[2] = floatarray[2] - offset;
            floatarray[4] = floatarray[4] - offset;
            floatarray[6] = floatarray[6] - offset;
        }
        return floatarray;
    }

}
