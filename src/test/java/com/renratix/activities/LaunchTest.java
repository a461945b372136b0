/*
 * Checks where the splash routes a launch. launch() and nextStarted() come from AppTestCase: a
 * logged-out launch reaches the teaser, while a logged-in one reaches exploration, whose timeline
 * tab then starts the timeline.
 */
package com.renratix.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renratix.AppTestCase;
import com.renratix.R;

import org.junit.Test;

public class LaunchTest extends AppTestCase {

    @Test
    public void loggedOutLaunchReachesTheTeaser() {
        launch();
        assertEquals(TeaserActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void loggedInLaunchReachesTheExplorationTab() {
        loginAs("alice", "alice-pass");
        launch();
        Intent next = nextStarted();
        assertEquals(ExplorationActivity.class.getName(), next.getComponent().getClassName());
        // The recorded intent has to be turned into a real activity before its tab can be clicked.
        ExplorationActivity exploration = start(ExplorationActivity.class, next);
        exploration.findViewById(R.id.tab_timeline).performClick();
        assertEquals(TimelineActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
