/*
 * Checks that the conference user model and the authentication users model each count a user once,
 * however many messages arrive for it. Duplicate joins and duplicate producer entries collapse to
 * one, and departures of users never seen leave the count alone.
 */
package com.belnovik.conference;

import com.belnovik.auth.Authentication;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UsersModelsTest {

    @Test
    public void conferenceModelCountsJoinedUsersOnce() {
        final Conference.User.Model model = new Conference.User.Model();
        model.update(new Conference.User.Joined("ann"));
        // A second Joined for "ann" adds nothing, so the count is ann and bob.
        model.update(new Conference.User.Joined("ann"));
        model.update(new Conference.User.Joined("bob"));
        // A gain for "carl", who never joined, does not add a user.
        model.update(new Conference.User.GainSet("carl", 0.3));
        assertEquals(2, model.countUsers());
        model.update(new Conference.User.Left("ann"));
        assertEquals(1, model.countUsers());
    }

    @Test
    public void authenticationModelKeepsOneEntryPerProducer() {
        final Authentication.Users.Model model = new Authentication.Users.Model();
        model.update(new Authentication.Users.Producer("p1", Authentication.Users.Role.OWNER));
        // The same producer with a new role replaces its entry instead of adding one.
        model.update(new Authentication.Users.Producer("p1", Authentication.Users.Role.PRODUCER));
        model.update(new Authentication.Users.Producer("p2", Authentication.Users.Role.OWNER));
        assertEquals(2, model.producers().size());
        model.update(new Authentication.Users.UserLeft("p1"));
        // Leaving for an unknown user is a no-op, so only p2 remains.
        model.update(new Authentication.Users.UserLeft("unknown"));
        assertEquals(1, model.producers().size());
    }
}
