/*
 * Screen and image helpers. One reads a display's size into a Point. The other decodes a drawable
 * resource and scales it to an exact width and height, returned as a BitmapDrawable.
 */
package alsara.com.docbao24h.Base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;

public class Common {

    public Point getDisplaySize(Display display) {
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public Drawable ResizeImage(Context context, int resId, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        // Scaling is filtered and ignores the aspect ratio. For example, a 100x50 resource asked
        // for at 60x60 comes out stretched square.
        return new BitmapDrawable(context.getResources(),
                Bitmap.createScaledBitmap(bitmap, width, height, true));
    }
}
