/*
 * Shows the introduction screen: a swipeable pager of pages supplied by TeaserPagerAdapter, with a
 * dots image that follows the selected page. Four buttons lead to login, sign-up, or the Facebook
 * and Google network activities. Each move uses Navigation.goTo without an animation. A deprecated
 * app version causes a redirect before any layout is set.
 */
package com.renratix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.renratix.R;
import com.renratix.adapters.TeaserPagerAdapter;
import com.renratix.helpers.Device;
import com.renratix.helpers.Navigation;

/**
 * <p>Activity introducing RenraTix.</p>
 */
public class TeaserActivity
        extends CommonActivity
{
    /*
     * ========
     * Variable
     * ========
     */

    private ImageView dotsImage;


    /*
     * ================
     * Activity methods
     * ================
     */

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Check deprecation
        if (this.redirectDeprecatedAppVersion()) {
            // Returning here leaves the activity with no content view and no listeners.
            return;
        }

        this.setContentView(R.layout.activity_teaser);

        // The adapter is built with the support fragment manager, so the pages are fragments.
        TeaserPagerAdapter adapter = new TeaserPagerAdapter(getSupportFragmentManager());

        ImageView logo = (ImageView) findViewById(R.id.teaser_logo);

        // Tablets get the larger logo drawable and other devices the standard one.
        if (Device.isTablet(this)) {
            logo.setImageResource(R.drawable.logo_color_large);
        }
        else {
            logo.setImageResource(R.drawable.logo_color);
        }
        this.dotsImage = (ImageView) this.findViewById(R.id.teaser_dots);

        ViewPager viewPager = (ViewPager) this.findViewById(R.id.teaser_pager);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int state)
            {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                // Only positions 0 to 2 have a dots drawable. Any other position leaves the
                // previous image in place. The image is not set here for the initial page, so it
                // depends on the layout until the first page change.
                switch (position) {

                    case 0:
                        TeaserActivity.this.dotsImage.setImageResource(R.drawable.teaser_dots_1);
                        break;

                    case 1:
                        TeaserActivity.this.dotsImage.setImageResource(R.drawable.teaser_dots_2);
                        break;

                    case 2:
                        TeaserActivity.this.dotsImage.setImageResource(R.drawable.teaser_dots_3);
                        break;
                }
            }
        });

        ((Button) this.findViewById(R.id.teaser_button_login)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // These click handlers delegate to the methods below, so the navigation targets
                // are defined in one place.
                TeaserActivity.this.goLogin();
            }
        });

        ((Button) this.findViewById(R.id.teaser_button_sign_up)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TeaserActivity.this.goSignUp();
            }
        });

        this.findViewById(R.id.teaser_sign_up_facebook).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TeaserActivity.this.signUpFacebook();
            }
        });

        this.findViewById(R.id.teaser_sign_up_google).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TeaserActivity.this.signUpGoogle();
            }
        });
    }


    /*
     * ================
     * Specific methods
     * ================
     */

    /**
     * Go to LoginActivity.
     */
    private void goLogin()
    {
        // Go to Login page
        Navigation.goTo(LoginActivity.class, Navigation.AnimatedTransition.NONE, this);
    }

    /**
     * Go to SignUpActivity
     */
    private void goSignUp()
    {
        // Go to Sign Up page
       Navigation.goTo(SignUpActivity.class, Navigation.AnimatedTransition.NONE, this);
    }

    /**
     * Sign up using Facebook.
     */
    public void signUpFacebook()
    {
        Intent intent = new Intent(this, FacebookNetworkActivity.class);
        // Both network activities receive the same action extra value 1. Its meaning is defined by
        // those activities.
        intent.putExtra("action", 1);

        Navigation.goTo(intent, Navigation.AnimatedTransition.NONE, this);
    }

    /**
     * Sign up using Google.
     */
    public void signUpGoogle()
    {

        Intent intent = new Intent(this, GoogleNetworkActivity.class);
        intent.putExtra("action", 1);

        Navigation.goTo(intent, Navigation.AnimatedTransition.NONE, this);
    }
}
