/*
 * Models an embedded video tag that holds a URL, a source name and pixel dimensions, and derives a
 * video id, a thumbnail URL and an aspect ratio from them. generatePreviewImageUrl builds on
 * getSourceId, which picks a regex by source and takes its first capture group from the stored
 * URL. usePreviewRatio switches getWidthByHeightRatio between the stored dimensions and a fixed
 * 4:3 ratio. write serializes the four properties as a self-closing video element, using the
 * PROPERTY_* names as attribute names.
 */
package com.renratix.models.tag;

import android.util.Log;

import com.renratix.helpers.ErrorHelper;
import com.renratix.helpers.Misc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a video tag
 */
public class VideoTag extends Tag implements ProportionTag
{
  public final static String PROPERTY_URL    = "url";
  public final static String PROPERTY_SOURCE = "source";
  public final static String PROPERTY_WIDTH  = "width";
  public final static String PROPERTY_HEIGHT = "height";

  public final static String SOURCE_VIMEO        = "vimeo";
  public final static String SOURCE_YOUTUBE      = "youtube";
  public final static String SOURCE_DAILYMOTION  = "dailymotion";

  /**
   * When true, getWidthByHeightRatio ignores width and height and reports a fixed 4:3 ratio; it is
   * set through usePreviewRatio.
   */
  private boolean previewRatio = false;

  private String url;
  private String source;
  private int width;
  private int height;

  public VideoTag(String url, String source, int width, int height)
  {
    super("video");
    this.url    = url;
    this.source = source;
    this.width  = width;
    this.height = height;
  }

  public String getUrl()
  {
    if(url!=null && url.startsWith("//"))
    {
      return url.replace("//", "https://");
    }
    else return url;
  }

  public String getSource()
  {
    return this.source;
  }

  public String generatePreviewImageUrl()
  {
    // Stays empty for Vimeo and any other source, so callers get an empty string rather than null
    // when no thumbnail URL is built.
    String thumbnailUrl = "";

    if(this.source.equals(SOURCE_YOUTUBE))
    {
      thumbnailUrl = "http://img.youtube.com/vi/" + getSourceId() + "/0.jpg";
    }
    else if(this.source.equals(SOURCE_DAILYMOTION))
    {
      thumbnailUrl = "http://www.dailymotion.com/thumbnail/video/" + getSourceId();
    }

    return thumbnailUrl;
  }

  public String getSourceId()
  {
    String videoId = null;
    Pattern pattern = null;

    // Checked before the switch, since switching on a null String throws NullPointerException.
    if(source == null)
    {
      ErrorHelper.warning("Error couldn't extract video id with null source: " + url);
      return null;
    }

    switch(source)
    {
      case SOURCE_DAILYMOTION:
        pattern = Pattern.compile("/video/([\\da-zA-Z]+)");
        break;

      case SOURCE_YOUTUBE:
        pattern = Pattern.compile("/embed/([\\da-zA-Z]+)");
        break;

      case SOURCE_VIMEO:
        pattern = Pattern.compile("/video/([\\d]+)");
        break;
    }

    if(pattern!=null)
    {
      Matcher matcher = pattern.matcher(url);

      if(matcher.find())
      {
        videoId = matcher.group(1);
      }
      else
      {
        ErrorHelper.warning("Error couldn't extract video id from source " + this.source + " with url " + url);
      }
    }

    Log.d("RenraTix", "Extracted video id [" + videoId + "]");
    return videoId;
  }

  @Override public int getWidth()
  {
    return width;
  }

  @Override public int getHeight()
  {
    return height;
  }

  @Override public float getWidthByHeightRatio()
  {
    // Float division, so 640 by 360 gives about 1.7778; a height of 0 yields Infinity or NaN
    // instead of throwing.
    if(previewRatio) return 1.3333334f;
    else return (float)width/height;
  }

  @Override public void setToLoadInHighQuality(boolean toLoadInHighQuality)
  {
    // Nothing to do for videos
  }

  /**
   * Writes the stored url, not the https form from getUrl, and HTML-encodes only the two string
   * attributes.
   */
  public void write(StringBuilder out)
  {
    // Export tag format
    out.append('<').append("video").append(' ').append(PROPERTY_URL).append("=\"").append(Misc.htmlEncode(url)).append('"');
    out.append(' ').append(PROPERTY_SOURCE).append("=\"").append(Misc.htmlEncode(source)).append('"');
    out.append(' ').append(PROPERTY_WIDTH).append("=\"").append(width).append('"');
    out.append(' ').append(PROPERTY_HEIGHT).append("=\"").append(height).append('"');
    out.append("/>");
  }

  public void usePreviewRatio(boolean value)
  {
    previewRatio = value;
  }
}
