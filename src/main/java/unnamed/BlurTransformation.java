package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.squareup.picasso.Transformation;

/**
 * Blurs the image (shrunk to an eighth and stretched back with filtering) and lays the given
 * colour over it, for backgrounds that text is written on.
 */
public class BlurTransformation implements Transformation {
    private final int maskColor;

    public BlurTransformation(int maskColor) {
        this.maskColor = maskColor;
    }

    @Override
    public String key() {
        return "blur(" + maskColor + ")";
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap small = Bitmap.createScaledBitmap(source, Math.max(1, source.getWidth() / 8), Math.max(1, source.getHeight() / 8), true);
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(small, null, new Rect(0, 0, output.getWidth(), output.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        canvas.drawColor(maskColor);
        small.recycle();
        source.recycle();
        return output;
    }
}
