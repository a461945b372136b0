/*
 * Callback that delivers a list of User likers, or reports a server or internal failure.
 */
package com.renratix.interfaces;

import com.renratix.models.User;

import java.util.List;

public interface AfterGetLiker {

    void success(List<User> likerList);

    void serverFail();

    void internalFail();
}
