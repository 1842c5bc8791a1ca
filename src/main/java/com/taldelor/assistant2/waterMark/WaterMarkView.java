/*
 * A Drawable that tiles one text string in staggered rows, tilted 30 degrees, across its bounds in
 * the given colour and size. The aspect calls setCustomBounds and then renders it into a bitmap.
 * Width and height are taken from the right and bottom edges of the bounds.
 */
package com.taldelor.assistant2.waterMark;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.annotation.NonNull;

public class WaterMarkView extends Drawable {
    private String logo;
    private String textColor;
    private float textSize;
    private Paint paint = new Paint();
    private Rect rect;

    public WaterMarkView(String logo, String textColor, float textSize) {
        this.logo = logo;
        this.textColor = textColor;
        this.textSize = textSize;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // 取drawable的长宽
        int width = getBounds().right;
        int height = getBounds().bottom;

        // The fallback reads rect, so setCustomBounds must have been called first.
        if (width < 0 || height < 0) {
            width = rect.right;
            height = rect.bottom;
        }
        // 画背景
        canvas.drawColor(Color.parseColor("#00000000"));

        // 画logo
        paint.setColor(Color.parseColor(textColor));
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);

        // save and restore undo the rotation, so later drawing on the same canvas is not tilted.
        canvas.save();
        // 水印的x坐标
        double x = -width;
        // 水印的y坐标
        int y = height / 15;
        // logo长度
        double len = paint.measureText(logo);
        Log.w("WaterMarkView", width + "/" + height + "/" + len);

        canvas.rotate(-30);
        int row = 0;
        // For a height of 1920 the first row is at y=128 and rows are 192 apart, giving ten rows
        // from 128 to 1856.
        int stepY = height / 10;
        while (y <= height) {
            // 右移首行位移，错开绘制
            int number = row % 2;
            // 奇数行右移一个logo宽度
            x = x + number * len;
            // Odd rows start one text length further right to stagger them, and each step of 1.2
            // text lengths leaves a gap of 0.2 between copies.
            while (x < width) {
                // 绘制
                canvas.drawText(logo, (float) x, y, paint);
                // 偏移一个logo宽度距离，准备下一个绘制
                x += len * 1.2;
            }
            // 每行递增
            row++;
            // x 重置
            x = -width;
            // y 偏移绘制
            y = y + stepY;
        }
        canvas.restore();
    }

    public void setCustomBounds(Rect rect) {
        this.rect = rect;
        setBounds(rect);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    /**
     * UNKNOWN, not OPAQUE, so drawableToBitmap picks ARGB_8888.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
