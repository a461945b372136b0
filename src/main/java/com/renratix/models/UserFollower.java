package com.renratix.models;

/**
 * A registered user following a trip by notification. The id is the subscription entry's id; the
 * user's own id is user.id.
 */
public class UserFollower {

    public int id;
    public User user;

    public UserFollower(int id, User user) {
        this.id = id;
        this.user = user;
    }

    @Override
    public String toString() {
        return "UserFollower id:" + id +
                " user:" + (user != null ? user.login : null);
    }
}
