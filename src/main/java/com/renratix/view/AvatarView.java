/*
 * Shows a user avatar either as a circular photo or as a colored letter circle, both inflated from
 * one layout. prepareWithUser reads the avatar link at the requested size and a default color and
 * letter pair from the user, preferring the photo and falling back to the letter. setPhoto and
 * setLetter only make their own view visible and neither hides the other, so reset is what hides
 * both before the view is prepared again.
 */
package com.renratix.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renratix.R;
import com.renratix.data.AsyncRestClient;
import com.renratix.helpers.Font;
import com.renratix.helpers.ImageHelper;
import com.renratix.helpers.Misc;
import com.renratix.models.User;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * AvatarView: Custom view to configure a user avatar
 */
public class AvatarView extends LinearLayout
{
  public static final String QUALITY_LARGE  = "large";
  public static final String QUALITY_MEDIUM = "medium";

  public static final String ANONYMOUS_USER_INITIAL = "@";

  private TextView letterView;
  private CircleImageView avatar;

  public AvatarView(Context context)
  {
    super(context);
    initializeViews(context);
  }

  public AvatarView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    initializeViews(context);
  }

  public AvatarView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    initializeViews(context);
  }

  private void initializeViews(Context context)
  {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.view_avatar, this);
    letterView = findViewById(R.id.avatar_circled_letter);
    avatar     = findViewById(R.id.avatar_circled_photo);
  }

  public void setPhoto(String photoId, String color)
  {
    avatar.setVisibility(View.VISIBLE);
    // The photo id is turned into a full URL by AsyncRestClient.buildUrl, and the color is handed
    // to the image helper along with it.
    ImageHelper.displayWithColorOnFail(AsyncRestClient.buildUrl(photoId), avatar, color);
  }

  public void setLetter(String letter, String color)
  {
    letterView.setVisibility(View.VISIBLE);
    letterView.setText(letter);
    Font.loadFont(letterView, "fonts/Roboto Slab regular.ttf");

    // Default color
    if(color==null)
    {
      // The cast requires the letter view's background to be a GradientDrawable; the fill color is
      // set on that drawable.
      GradientDrawable background = (GradientDrawable) letterView.getBackground();
      background.setColor(ContextCompat.getColor(getContext(), R.color.common_avatar_default_color));
    }
    // Avatar color
    else
    {
      GradientDrawable background = (GradientDrawable)letterView.getBackground();
      // Color.parseColor accepts forms like "#3F51B5" and throws IllegalArgumentException on
      // anything it cannot parse.
      background.setColor(Color.parseColor(color));
    }
  }

  /**
   * Loads user information to avatar
   * @param user
   * @param size
   * @throws JSONException
   */
  public void prepareWithUser(User user, String size) throws JSONException
  {
    String photoId = Misc.getStrOrNull(user.getJSONAvatarLink(), size);
    JSONArray avatarDefault = user.getJSONAvatarDefault();

    String letter = null;
    String color  = null;

    // The default array is read as color then letter: ["#3F51B5", "j"] with no photo leads to
    // setLetter("J", "#3F51B5"). With neither a photo nor both values, nothing is shown.
    if(avatarDefault.length() >= 2)
    {
      color  = avatarDefault.getString(0);
      letter = avatarDefault.getString(1);
    }

    if(photoId!=null && !photoId.isEmpty())
    {
      setPhoto(photoId, color);
    }
    else if(letter!=null && color!=null)
    {
      setLetter(letter.toUpperCase(), color);
    }
  }

  /**
   * Custom size letter
   * @param resource
   */
  public void setLetterSize(int resource)
  {
    // getDimension already returns pixels, so the size is applied in PX units to avoid scaling it
    // a second time.
    letterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(resource));
  }

  /**
   * Makes a border around the avatar
   */
  public void showBorder()
  {
    avatar.setBorderColor(ContextCompat.getColor(getContext(), R.color.white));
    avatar.setBorderWidth(3);
  }

  public void removeLetter()
  {
    // Clears only the text; the letter view stays visible with its background color.
    letterView.setText("");
  }

  public void reset()
  {
    avatar.setImageDrawable(null);
    avatar.setVisibility(View.GONE);

    letterView.setText("");
    letterView.setVisibility(View.GONE);
  }

  /**
   * Changes letter view color
   * @param color
   */
  public void setLetterColor(int color)
  {
    // Takes a color resource id, resolved through ContextCompat, not a packed color int.
    letterView.setTextColor(ContextCompat.getColor(getContext(), color));
  }
}
