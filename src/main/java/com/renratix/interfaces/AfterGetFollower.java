/*
 * Callback for fetching followers, which reports server and internal failures separately.
 */
package com.renratix.interfaces;

import com.renratix.models.MailFollower;
import com.renratix.models.UserFollower;

import java.util.List;

public interface AfterGetFollower {

    /**
     * Success delivers user followers, mail followers and an int specialRoleValue together.
     */
    void success(
        List<UserFollower> userFollowers,
        List<MailFollower> mailFollowers,
        int specialRoleValue);

    void serverFail();

    void internalFail();
}
