/*
 * Picasso transformation that downscales and center-crops a bitmap, then draws it through a shader
 * into a rounded rectangle whose vertical corner radius is half its height. key() is fixed, so
 * every image gets the same transformation key.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.squareup.picasso.Transformation;

public class CircleTransformation implements Transformation {

    @Override
    public String key() {
        return "circle()";
    }

    @Override
    public Bitmap transform(Bitmap source) {
        double scaleX = (double) source.getWidth() / source.getHeight();
        // Wide images (ratio 1.5 or more) are limited to height 288 and others to width 432; the
        // min with 1 means images are never enlarged. For example, 1000x800 has ratio 1.25, scale
        // 0.432, size 432x346 and margins 284 and 227.
        double scale = (scaleX < 1.5) ? 432 / (double) source.getWidth() : 288 / (double) source.getHeight();
        scale =  Math.min(scale,1);
        int width = (int) Math.round(source.getWidth() * scale);
        int height =  (int) Math.round(source.getHeight() * scale);
        int margx = (source.getWidth() - width) / 2;
        int margy = (source.getHeight() - height) / 2;
        Log.d("scale",source.getWidth()/source.getHeight() + " scale :" + scaleX + "//" + scale +"// width" + width + "// height" + height);
        Bitmap inputBitmap = Bitmap.createBitmap(source, margx, margy, width, height);
        // createBitmap may return the source itself, so the source is recycled only if a new
        // bitmap was made.
        if (inputBitmap != source) {
            source.recycle();
        }

        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap.getWidth(),
                inputBitmap.getHeight(), inputBitmap.getConfig());
        Canvas canvas = new Canvas(outputBitmap);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(inputBitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);
        // The left edge starts at -25, outside the canvas, so the left rounded corners are partly
        // cut off.
        RectF rectF = new RectF(-25, 0, inputBitmap.getWidth(), inputBitmap.getHeight());

        float roundPx = 45;
        canvas.drawRoundRect(rectF, roundPx, inputBitmap.getHeight()/2, paint);
        inputBitmap.recycle();

        return outputBitmap;
    }
}
