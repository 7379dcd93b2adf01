package com.caldarel.statics.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that masks the picture with a regular hexagon standing on a vertex (point
 * up), as big as fits in the picture's centred square. Outside the hexagon is transparent and the
 * result is square.
 */
public class HexagonalTransformation implements Transformation {

    /**
     * Width of a point-up regular hexagon for a height of 1.
     */
    private static final float WIDTH_TO_HEIGHT = (float) (Math.sqrt(3) / 2);

    public HexagonalTransformation(Context context) {
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        float dx = (source.getWidth() - size) / 2f;
        float dy = (source.getHeight() - size) / 2f;

        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-dx, -dy);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);

        canvas.drawPath(hexagon(size), paint);

        source.recycle();
        return result;
    }

    /**
     * The hexagon centred in a size x size square: top and bottom vertices touch the square.
     */
    private static Path hexagon(int size) {
        float h = size;
        float w = size * WIDTH_TO_HEIGHT;
        float left = (size - w) / 2f;
        float right = left + w;
        float centerX = size / 2f;

        Path path = new Path();
        path.moveTo(centerX, 0);
        path.lineTo(right, h / 4f);
        path.lineTo(right, 3 * h / 4f);
        path.lineTo(centerX, h);
        path.lineTo(left, 3 * h / 4f);
        path.lineTo(left, h / 4f);
        path.close();
        return path;
    }

    @Override
    public String key() {
        return "hexagonal";
    }
}
