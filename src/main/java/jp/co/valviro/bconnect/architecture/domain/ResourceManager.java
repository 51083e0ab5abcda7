/*
 * Implements IResourceManager by reading the application context's Resources on every call, so the
 * singleton never stores a Context. getInstance creates the single instance on first use. Each
 * method passes its resource id to the matching Android lookup, and the Resources lookups throw
 * Resources.NotFoundException for an unknown id.
 */
package jp.co.valviro.bconnect.architecture.domain;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.io.InputStream;

import jp.co.valviro.bconnect.application.BConnectApplication;

public class ResourceManager implements IResourceManager {

    private static ResourceManager sInstance;

    private ResourceManager() {
    }

    public static ResourceManager getInstance() {
        if (sInstance == null) {
            sInstance = new ResourceManager();
        }
        return sInstance;
    }

    /**
     * Fetched from BConnectApplication's context on each call rather than cached in a field.
     */
    private Resources getResources() {
        return BConnectApplication.getContext().getResources();
    }

    @Override
    public String getString(final int strResId, final Object... formatArgs) {
        // formatArgs fill the string's format placeholders, e.g. "%1$d items" with 3 gives "3
        // items".
        return getResources().getString(strResId, formatArgs);
    }

    @Override
    public float getDimension(final int dimenRes) {
        return getResources().getDimension(dimenRes);
    }

    @Override
    public int getDimensionPixelSize(final int dimenRes) {
        return getResources().getDimensionPixelSize(dimenRes);
    }

    @Override
    public String getString(final int strRes) {
        return getResources().getString(strRes);
    }

    @Override
    public Drawable getVectorDrawable(final int drawableRes) {
        // mutate gives this drawable its own state, so tint or alpha changes on it don't reach
        // other drawables loaded from the same resource.
        return VectorDrawableCompat.create(getResources(), drawableRes, null).mutate();
    }

    @Override
    public InputStream openRawResource(final int rawRes) {
        return getResources().openRawResource(rawRes);
    }

    @Override
    public int getColor(final int colorResId) {
        // ContextCompat picks the theme-aware color lookup where the platform has it and the older
        // lookup otherwise.
        return ContextCompat.getColor(BConnectApplication.getContext(), colorResId);
    }

}
