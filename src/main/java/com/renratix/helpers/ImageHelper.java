package com.renratix.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.renratix.interfaces.AfterAction;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.hdodenhof.circleimageview.CircleImageView;

public class ImageHelper
{
    /**
     * Gray fallback, used whenever a given color is missing or can't be parsed.
     */
    public static final String DEFAULT_BACKGROUND_COLOR = "#888888";

    public static void loadWithFilePath(String path, final ImageView imageView,
                                        String defaultColor, final AfterAction afterAction)
    {
        // A missing file reports failure right away, without painting the view or starting a load.
        if (FileNameHelper.silentCheckFileExist(path))
        {
            if (defaultColor == null)
                defaultColor = DEFAULT_BACKGROUND_COLOR;
            displayWithColorOnFail("file://" + path, imageView, defaultColor, afterAction);
        }
        else
            afterAction.failed();
    }

    /**
     * Null or empty colors and strings that Color.parseColor rejects are replaced by the default,
     * so the final parseColor calls always get a parsable value.
     */
    public static void prepareViewWithBackgroundColor(String color, ImageView imageView)
    {
        if (color != null && !color.isEmpty())
        {
            try
            {
                Color.parseColor(color);
            }
            catch (Exception e)
            {
                Log.w("RenraTix", "Color ["  + color + "] couldn't be parsed, use default instead");
                color = DEFAULT_BACKGROUND_COLOR;
            }
        }
        else
        {
            Log.w("RenraTix", "Color ["  + color + "] couldn't be found, use default instead");
            color = DEFAULT_BACKGROUND_COLOR;
        }

        // CircleImageView takes the color as its image drawable, other views as their background,
        // which is why clearing it on success differs by view type.
        if (imageView instanceof CircleImageView)
            imageView.setImageDrawable(new ColorDrawable(Color.parseColor(color)));
        else
            imageView.setBackgroundColor(Color.parseColor(color));
    }

    /**
     * Without a callback, a failed load is only logged and the placeholder color stays visible.
     */
    public static void displayWithColorOnFail(String uri, final ImageView imageView,
                                              String defaultColor)
    {
        prepareViewWithBackgroundColor(defaultColor, imageView);
        uri = Misc.fileUriDecode(uri);
        ImageLoader.getInstance().displayImage(uri, imageView, new ImageLoadingListener()
        {
            public void onLoadingFailed(String s, View view, FailReason failReason)
            {
                logLoadingFailed(failReason, s);
            }

            public void onLoadingComplete(String s, View view, Bitmap bitmap)
            {
                // Only the background needs clearing; a circle view's color was its image
                // drawable, which the loaded bitmap replaces.
                if (!(imageView instanceof CircleImageView))
                    imageView.setBackground(null);
            }

            public void onLoadingCancelled(String s, View view)
            {
            }

            public void onLoadingStarted(String s, View view)
            {
            }
        });
    }

    private static void logLoadingFailed(FailReason failReason, String s)
    {
        Log.e("RenraTix", "Photo loading fail [" + s + "] reason type: " +
                failReason.getType());
    }

    /**
     * Unlike the overload above, success does not clear the placeholder background here; it only
     * notifies the callback.
     */
    public static void displayWithColorOnFail(String uri, final ImageView imageView,
                                              String defaultColor, final AfterAction afterAction)
    {
        prepareViewWithBackgroundColor(defaultColor, imageView);
        uri = Misc.fileUriDecode(uri);
        ImageLoader.getInstance().displayImage(uri, imageView, new ImageLoadingListener()
        {
            public void onLoadingFailed(String s, View view, FailReason failReason)
            {
                logLoadingFailed(failReason, s);
                afterAction.failed();
            }

            public void onLoadingComplete(String s, View view, Bitmap bitmap)
            {
                afterAction.succeeded();
            }

            public void onLoadingCancelled(String s, View view)
            {
                // A cancelled load is reported the same way as a failure.
                afterAction.failed();
            }

            public void onLoadingStarted(String s, View view)
            {
            }
        });
    }

    /**
     * No placeholder and no listener, so the outcome of the load is neither logged nor reported.
     */
    public static void display(String uri, ImageView imageView)
    {
        uri = Misc.fileUriDecode(uri);
        ImageLoader.getInstance().displayImage(uri, imageView);
    }

    /**
     * Reports to the callback like the placeholder version but paints no color first.
     */
    public static void display(String uri, final ImageView imageView, final AfterAction afterAction)
    {
        uri = Misc.fileUriDecode(uri);
        ImageLoader.getInstance().displayImage(uri, imageView, new ImageLoadingListener()
        {
            public void onLoadingFailed(String s, View view, FailReason failReason)
            {
                logLoadingFailed(failReason, s);
                afterAction.failed();
            }

            public void onLoadingComplete(String s, View view, Bitmap bitmap)
            {
                afterAction.succeeded();
            }

            public void onLoadingCancelled(String s, View view)
            {
                afterAction.failed();
            }

            public void onLoadingStarted(String s, View view)
            {
            }
        });
    }

    public static void initLib(Context c)
    {
        // Caches decoded images in memory and on disk, scales them to fit the view exactly, and
        // honors EXIF orientation.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .considerExifParams(true)
            .build();
        // Three loader threads; the disk cache limit is 512 * 1024 * 1024 = 536,870,912 bytes,
        // that is 512 MiB.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(c)
            .defaultDisplayImageOptions(options)
            .threadPoolSize(3)
            .diskCacheSize(512 * 1024 * 1024)
            .build();
        // The display methods rely on this configuration, so this needs to run before the first
        // image is displayed.
        ImageLoader.getInstance().init(config);
    }
}
