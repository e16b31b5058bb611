/*
 * Stand-in for com.amulyakhare.textdrawable.TextDrawable (TextDrawable library, not served by a
 * registry). Only what the app calls: builder() -> beginConfig() -> useFont / fontSize / textColor
 * / bold -> endConfig() -> buildRect / buildRound. Draws the shape in its colour and the text
 * centred on it.
 */
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

/**
 * Draws only a filled shape with centred text, without the border and upper-casing options that
 * the library's builder offers.
 */
public class TextDrawable extends ShapeDrawable {

    private final String text;
    private final Paint textPaint;
    private final int fontSize;

    private TextDrawable(Builder builder, Shape shape, String text, int color) {
        super(shape);
        this.text = text;
        this.fontSize = builder.fontSize;
        getPaint().setColor(color);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(builder.textColor);
        textPaint.setTypeface(builder.font);
        textPaint.setFakeBoldText(builder.bold);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        int width = r.width();
        int height = r.height();
        // Without a font size the text takes half of the shorter side.
        textPaint.setTextSize(fontSize < 0 ? Math.min(width, height) / 2f : fontSize);
        float baseline = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, r.exactCenterX(), baseline, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    public static class Builder {

        /**
         * If useFont is not called, the font stays Typeface.DEFAULT here, whereas the library's
         * builder starts from the sans-serif-light typeface.
         */
        private Typeface font = Typeface.DEFAULT;
        private int fontSize = -1;
        private int textColor = Color.WHITE;
        private boolean bold;

        private Builder() {
        }

        public Builder beginConfig() {
            return this;
        }

        public Builder useFont(Typeface font) {
            this.font = font;
            return this;
        }

        public Builder fontSize(int size) {
            this.fontSize = size;
            return this;
        }

        public Builder textColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder bold() {
            this.bold = true;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public TextDrawable buildRect(String text, int color) {
            return new TextDrawable(this, new RectShape(), text, color);
        }

        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(this, new OvalShape(), text, color);
        }
    }
}
