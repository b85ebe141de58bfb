package pl.tormedor.myfrap2;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * Draws up to four drawables in one square, used for cluster icons: one fills the square, two
 * stand side by side, three give one on the left half and two stacked on the right, four make a
 * 2x2 grid. Further drawables are ignored. Each drawable is scaled into its cell from the bounds it
 * already has.
 */
public class MultiDrawable extends Drawable {

    private final List<Drawable> mDrawables;

    public MultiDrawable(List<Drawable> drawables) {
        mDrawables = drawables;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mDrawables == null || mDrawables.isEmpty()) {
            return;
        }
        final int count = Math.min(mDrawables.size(), 4);
        final int width = getBounds().width();
        final int height = getBounds().height();

        if (count == 1) {
            drawInCell(canvas, mDrawables.get(0), 0, 0, width, height);
            return;
        }

        final int halfWidth = width / 2;
        final int halfHeight = height / 2;

        if (count == 2) {
            drawInCell(canvas, mDrawables.get(0), 0, 0, halfWidth, height);
            drawInCell(canvas, mDrawables.get(1), halfWidth, 0, width - halfWidth, height);
        } else if (count == 3) {
            drawInCell(canvas, mDrawables.get(0), 0, 0, halfWidth, height);
            drawInCell(canvas, mDrawables.get(1), halfWidth, 0, width - halfWidth, halfHeight);
            drawInCell(canvas, mDrawables.get(2), halfWidth, halfHeight, width - halfWidth, height - halfHeight);
        } else {
            drawInCell(canvas, mDrawables.get(0), 0, 0, halfWidth, halfHeight);
            drawInCell(canvas, mDrawables.get(1), halfWidth, 0, width - halfWidth, halfHeight);
            drawInCell(canvas, mDrawables.get(2), 0, halfHeight, halfWidth, height - halfHeight);
            drawInCell(canvas, mDrawables.get(3), halfWidth, halfHeight, width - halfWidth, height - halfHeight);
        }
    }

    /**
     * Scales the drawable to cover the cell while keeping its aspect ratio, centred and clipped
     * to the cell.
     */
    private void drawInCell(Canvas canvas, Drawable drawable, int left, int top, int cellWidth, int cellHeight) {
        if (drawable == null || cellWidth <= 0 || cellHeight <= 0) {
            return;
        }
        int dWidth = drawable.getBounds().width();
        int dHeight = drawable.getBounds().height();
        if (dWidth <= 0 || dHeight <= 0) {
            dWidth = cellWidth;
            dHeight = cellHeight;
            drawable.setBounds(0, 0, dWidth, dHeight);
        }
        float scale = Math.max((float) cellWidth / dWidth, (float) cellHeight / dHeight);

        canvas.save();
        canvas.translate(getBounds().left + left, getBounds().top + top);
        canvas.clipRect(0, 0, cellWidth, cellHeight);
        canvas.translate((cellWidth - dWidth * scale) / 2f, (cellHeight - dHeight * scale) / 2f);
        canvas.scale(scale, scale);
        canvas.translate(-drawable.getBounds().left, -drawable.getBounds().top);
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
