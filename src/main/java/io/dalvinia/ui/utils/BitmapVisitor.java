package io.dalvinia.ui.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public final class BitmapVisitor {

    private BitmapVisitor() {

    }

    /**
     * A size x size bitmap holding the input centred and clipped to a circle, transparent outside
     * it.
     */
    public static Bitmap createRoundedBitmap(Bitmap input, int size) {
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(input, (size - input.getWidth()) / 2f, (size - input.getHeight()) / 2f, paint);
        return output;
    }
}
