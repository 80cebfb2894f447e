/*
 * Checks what ProgramController sends a control view that attaches later. Feedback sent before the
 * view attaches is kept and delivered after AudioControlAttached: the Playlist, then a
 * ScheduleMetadataUpdate. Feedback sent after attaching goes straight to the view.
 */
package com.belnovik.fluo.radio.program.actor;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.testkit.javadsl.TestKit;

import com.belnovik.audio.control.AudioControl;
import com.belnovik.audio.control.actor.AudioController;
import com.belnovik.program.Program;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ProgramControllerTest {

    @Test
    public void aViewGetsTheSceneAndThenTheFeedback() {
        ActorSystem system = ActorSystem.create();
        try {
            TestKit view = new TestKit(system);
            ActorRef program = system.actorOf(Props.create(ProgramController.class));
            // Feedback reaches the program from any sender, as Radio and ScheduleManager send it
            program.tell(new Program.Schedule.Playlist("/radios/radio-1/playlist"), ActorRef.noSender());
            AudioController.controlAttach(view.getRef(), program);
            view.expectMsgClass(AudioControl.AudioControlLink.AudioControlAttached.class);
            assertEquals("/radios/radio-1/playlist", view.expectMsgClass(Program.Schedule.Playlist.class).uri);
            view.expectMsgClass(Program.Schedule.ScheduleMetadataUpdate.class);
            // Sent after the attach, NextBreak reaches the view with its start unchanged.
            program.tell(new Program.Breaks.NextBreak(5000), ActorRef.noSender());
            assertEquals(5000, view.expectMsgClass(Program.Breaks.NextBreak.class).start);
        } finally {
            // Shutting down in finally stops the actor system even when an expectation fails.
            TestKit.shutdownActorSystem(system);
        }
    }
}
