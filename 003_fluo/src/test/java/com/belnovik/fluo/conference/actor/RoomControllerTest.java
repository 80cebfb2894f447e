/*
 * Checks the room actor's membership flow. A test-kit view attaches to the room, and both the view
 * and the observer get the same Joined user. When the view stops, the observer gets Left for that
 * user. A "check_empty" message then makes the room, now with no view, stop itself, which the
 * observer sees through its watch.
 */
package com.belnovik.fluo.conference.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.testkit.javadsl.TestKit;

import com.belnovik.audio.control.AudioControl;
import com.belnovik.audio.control.actor.AudioController;
import com.belnovik.conference.Conference;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RoomControllerTest {

    @Test
    public void aViewThatStopsIsDropped() {
        ActorSystem system = ActorSystem.create();
        try {
            TestKit observer = new TestKit(system), view = new TestKit(system);
            ActorRef room = system.actorOf(Props.create(RoomController.class, observer.getRef(), false, -1));
            // The user name comes from the query of the ws URL given here.
            AudioController.controlAttach(view.getRef(), room, "ws://localhost/room?user=alice");
            view.expectMsgClass(AudioControl.AudioControlLink.AudioControlAttached.class);
            String user = observer.expectMsgClass(Conference.User.Joined.class).user;
            // The joined user id the observer sees is the one sent to the view.
            assertEquals(user, view.expectMsgClass(Conference.User.Joined.class).user);

            system.stop(view.getRef());
            assertEquals(user, observer.expectMsgClass(Conference.User.Left.class).user);
            // The room's own emptiness check now finds no view and stops it
            observer.watch(room);
            room.tell("check_empty", ActorRef.noSender());
            observer.expectTerminated(room);
        } finally {
            TestKit.shutdownActorSystem(system);
        }
    }
}
