package com.cybetia.kacylove.tools.Divers;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds the corners of a bitmap. It is also called directly
 * (transform) on bitmaps that are not loaded by Picasso.
 */
public class Rounded implements Transformation {

    public enum Corners {
        ALL
    }

    /**
     * Width of the result in pixels, or 0 to keep the source size.
     */
    private int width;
    private int radius;
    private Corners corners;

    public Rounded(int radius, Corners corners) {
        this(0, radius, corners);
    }

    /**
     * The bitmap is first scaled to width (keeping its aspect ratio), then rounded.
     */
    public Rounded(int width, int radius, Corners corners) {
        this.width = width;
        this.radius = radius;
        this.corners = corners;
    }

    /**
     * Returns a new bitmap and recycles the source, as Picasso requires.
     */
    @Override
    public Bitmap transform(Bitmap source) {
        int outWidth = source.getWidth();
        int outHeight = source.getHeight();
        if (width > 0) {
            outHeight = Math.max(1, outHeight * width / outWidth);
            outWidth = width;
        }

        Bitmap output = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.scale((float) outWidth / source.getWidth(), (float) outHeight / source.getHeight());
        float scaledRadius = radius * (float) source.getWidth() / outWidth;
        canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), scaledRadius, scaledRadius, paint);

        if (output != source) {
            source.recycle();
        }
        return output;
    }

    @Override
    public String key() {
        return "rounded(width=" + width + ", radius=" + radius + ", corners=" + corners + ")";
    }
}
