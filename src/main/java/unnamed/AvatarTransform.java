/*
 * Picasso tells cached results apart by key(), and this fixed key marks every bitmap that passed
 * through this transformation.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Crops the image to its centred square and cuts that into a circle, for avatars and icons.
 */
public class AvatarTransform implements Transformation {

    @Override
    public String key() {
        return "avatar()";
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // For a 300x200 source, size is 200 and the square starts at x = 50, y = 0, taking the
        // centre.
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        // createBitmap can return the source itself when the region covers it whole, as for a
        // square source; recycling it then would destroy the square.
        if (square != source) {
            source.recycle();
        }

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(square, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        // The circle's centre and radius are both size / 2, so it touches all four edges; pixels
        // outside it stay transparent in the ARGB_8888 output.
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        square.recycle();
        return output;
    }
}
