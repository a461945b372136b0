package com.renratix.models;

/**
 * A trip follower subscribed by e-mail. Name and email may be null.
 */
public class MailFollower {

    public int id;
    public String name;
    public String email;

    public MailFollower(int id, String name, String email) {
        this.id = id;
        this.name = name;
        this.email = email;
    }

    @Override
    public String toString() {
        return "MailFollower id:" + id +
                " name:" + name +
                " email:" + email;
    }
}
