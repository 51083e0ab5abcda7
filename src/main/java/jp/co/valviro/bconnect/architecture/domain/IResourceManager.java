/*
 * Abstracts lookup of Android resources by id, such as strings, dimensions, drawables, raw streams
 * and colors, so callers need not hold a Context.
 */
package jp.co.valviro.bconnect.architecture.domain;

import android.graphics.drawable.Drawable;

import java.io.InputStream;

public interface IResourceManager {

    String getString(int strRes, Object... formatArgs);

    String getString(int strRes);

    float getDimension(int dimenRes);

    int getDimensionPixelSize(int dimenRes);

    Drawable getVectorDrawable(int drawableRes);

    InputStream openRawResource(int rawRes);

    int getColor(int colorResId);

}
