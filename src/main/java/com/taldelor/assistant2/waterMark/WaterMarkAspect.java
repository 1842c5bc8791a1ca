/*
 * Weaves AspectJ advice into methods annotated with WaterMark and SneakPin. A SneakPin method's
 * non-null return value becomes the shared static pin. After a WaterMark method runs on an
 * Activity or androidx Fragment, that pin is tiled by WaterMarkView into a bitmap and overlaid on
 * the root view. The pin must be captured before the watermarked method runs, or nothing is drawn.
 * The last overlay is kept statically so isInvisible can show or hide it.
 */
package com.taldelor.assistant2.waterMark;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * 水印切面
 */

@Aspect
public class WaterMarkAspect {
    /**
     * Written by pins and read when an overlay is built; null or empty means no watermark is
     * added.
     */
    public static String pin;
    private static ImageView waterMarkContainer;

    @Pointcut("execution(@WaterMark  * *(..))")
    public void waterMark() {
    }

    @Pointcut("execution(@SneakPin  * *(..))")
    public void sneakPin() {
    }

    /**
     * After advice runs whether the method returns or throws; getThis is null for static methods,
     * which getContext and addCore then ignore.
     */
    @After("waterMark()")
    public void addWaterMark(JoinPoint joinPoint) {
        Object objTarget = joinPoint.getThis();
        addCore(objTarget, getContext(objTarget));
    }

    /**
     * The returned value is bound to the parameter; toString lets a method of any return type
     * supply the text.
     */
    @AfterReturning(pointcut = "sneakPin()", returning = "pin")
    public void pins(Object pin) {
        if (pin != null) {
            WaterMarkAspect.pin = pin.toString();
        }
    }

    /**
     * Only Activity and androidx Fragment targets get an overlay; other targets are skipped here
     * even when getContext resolves a context for them.
     */
    public void addCore(Object objTarget, Context context) {
        if (objTarget instanceof Activity) {
            ViewGroup rootView = ((Activity) objTarget).findViewById(android.R.id.content);
            addWaterMarkForeground(context, rootView);
        } else if (objTarget instanceof Fragment) {
            ViewGroup rootView = (ViewGroup) ((Fragment) objTarget).getView();
            addWaterMarkForeground(context, rootView);
        }
    }

    /**
     * 延迟在根布局上覆盖一层水印图片
     */
    private void addWaterMarkForeground(final Context context, final ViewGroup rootView) {
        if (TextUtils.isEmpty(pin)) {
            return;
        }

        // Alpha 0x20 is 32 of 255, about 12% opacity; the text size is 20dp converted to pixels.
        final WaterMarkView markView = new WaterMarkView(pin, "#20c2c2c2", ScreenUtil.dip2px(context, 20));
        // The bounds are read inside the runnable, 200 ms later, so they reflect whatever layout
        // the root view has completed by then.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                markView.setCustomBounds(new Rect(rootView.getLeft(), rootView.getTop(), rootView.getRight(), rootView.getBottom()));
                Bitmap bitmap = drawableToBitmap(markView);
                Log.w("addWaterMarkForeground", rootView.getLeft() + "/" + rootView.getTop() + "/" + rootView.getRight() + "/" + rootView.getBottom() + "/");
                waterMarkContainer = new ImageView(context);
                waterMarkContainer.setImageBitmap(bitmap);
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Each call adds another ImageView and replaces waterMarkContainer, so isInvisible
                // only controls the newest overlay.
                rootView.addView(waterMarkContainer, layoutParams);
            }
        }, 200);
    }

    private Context getContext(Object objTarget) {
        if (objTarget instanceof Activity) {
            return (Activity) objTarget;
        } else if (objTarget instanceof android.app.Fragment) {
            return ((android.app.Fragment) objTarget).getActivity();
        } else if (objTarget instanceof androidx.fragment.app.Fragment) {
            return ((androidx.fragment.app.Fragment) objTarget).getActivity();
        } else if (objTarget instanceof View) {
            return ((View) objTarget).getContext();
        }
        return null;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // The size is bounds.right by bounds.bottom, not width by height: bounds (0,0,1080,1920)
        // give 1080×1920, and a non-zero left or top enlarges the bitmap by that offset.
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getBounds().right,
                drawable.getBounds().bottom,
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);  //建立对应bitmap的画布
        drawable.draw(canvas);      //把drawable内容画到画布中
        return bitmap;
    }

    /**
     * 控制Fragment水印显示
     */
    public static void isInvisible(Object objTarget, Boolean isVisible) {
        // objTarget is not used; the call always acts on the last overlay created.
        if (waterMarkContainer != null) {
            if (isVisible) {
                waterMarkContainer.setVisibility(View.VISIBLE);
            } else {
                waterMarkContainer.setVisibility(View.INVISIBLE);
            }
        }
    }
}
