/*
 * Draws one bold, centered character over a rectangle filled with a single color. The text size is
 * taken from the current bounds on each draw. Alpha and color-filter changes go to both paints, so
 * the background and the character change together.
 */
package br.com.cynorel.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Drawable que desenha um caractere centralizado sobre um fundo de uma cor.
 *
 * It has no intrinsic size, so it fills the bounds it is given.
 */
public class CharacterDrawable extends Drawable {
    private final String character;
    private final Paint backgroundPaint;
    private final Paint textPaint;
    /**
     * Reused on every draw to receive the measured glyph box, so drawing allocates no new Rect.
     */
    private final Rect textBounds = new Rect();

    public CharacterDrawable(char character, int backgroundColor, int textColor) {
        super();
        this.character = String.valueOf(character);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawRect(bounds, backgroundPaint);

        // The character takes about half of the shorter side.
        textPaint.setTextSize(Math.min(bounds.width(), bounds.height()) * 0.5f);
        textPaint.getTextBounds(character, 0, character.length(), textBounds);
        float x = bounds.exactCenterX();
        // getTextBounds measures relative to the baseline, so for a capital letter the box's
        // center is negative. Subtracting it moves the baseline down until the visible ink, rather
        // than the baseline, sits at the center.
        float y = bounds.exactCenterY() - textBounds.exactCenterY();
        canvas.drawText(character, x, y, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        backgroundPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        backgroundPaint.setColorFilter(cf);
        textPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reports translucent because either color, or an alpha set through setAlpha, may be
        // partly transparent.
        return PixelFormat.TRANSLUCENT;
    }

}
