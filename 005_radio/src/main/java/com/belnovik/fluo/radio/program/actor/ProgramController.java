/*
 * Keeps the latest schedule and break state for one radio and forwards each change. Feedback is
 * routed by interface to the schedule scene or the breaks scene, stored there, then passed on with
 * respond. projectScene replays everything stored to a single view, so a view attached late gets
 * the current picture. Link metadata equal to the cached value is dropped, so listeners see each
 * value once.
 */
package com.belnovik.fluo.radio.program.actor;

import akka.actor.ActorRef;

import com.belnovik.audio.control.actor.AudioController;
import com.belnovik.program.Program;
import com.belnovik.protocol.Protocol;

/**
 * Manage timed breaks and the automatic program schedule.
 */
public class ProgramController extends AudioController implements Program.Breaks, Program.Schedule {

    /**
     * The same string that ScheduleManager and SchedulePlaylist pass to actors.get to find this
     * controller.
     */
    public static final String CONTROLLER = "programController";

    private final ScheduleScene scheduleScene = new ScheduleScene();
    private final BreaksScene breaksScene = new BreaksScene();

    @Override
    protected void onFeedback(Protocol.Feedback feedback) {

        // Schedule is tested before Breaks, so feedback that implements both goes to the schedule
        // scene only.
        if (feedback instanceof Program.Schedule)
            onFeedback((Program.Schedule) feedback);

        else if (feedback instanceof Program.Breaks)
            onFeedback((Program.Breaks) feedback);

        else unhandled(feedback);
    }

    private void onFeedback(Program.Schedule feedback) {

        // Skip link metadata that is already known
        if (feedback instanceof Program.Schedule.LinkMetadata &&
                feedback.equals(scheduleScene.linkMetadata()))
            return;

        // The scene is updated before respond, so a later projection matches what was already
        // sent; the casts restore the Protocol.Feedback view that update and respond take.
        scheduleScene.update((Protocol.Feedback) feedback);
        respond((Protocol.Feedback) feedback);
    }

    private void onFeedback(Program.Breaks feedback) {
        breaksScene.update((Protocol.Feedback) feedback);
        respond((Protocol.Feedback) feedback);
    }

    /**
     * Schedule state is replayed before break state.
     */
    protected void projectScene(ActorRef view) {
        scheduleScene.project(view);
        breaksScene.project(view);
    }

    class ScheduleScene extends Program.Schedule.Model implements Scene {

        public void project(ActorRef view) {

            // Items go out before states, so a view knows an element before it gets that element's
            // state.
            scheduleItems.values().forEach(item ->
                view.tell(new Program.Schedule.ScheduleItem(item), self()));

            states.forEach((id, state) ->
                view.tell(new Program.Schedule.ScheduleState(id, state), self()));

            if (master != null)
                view.tell(master, self());

            links.forEach(s ->
                view.tell(new Program.Schedule.ProducerLink(s, true), self()));

            if (playlist != null)
                view.tell(playlist, self());

            // Metadata is sent on every projection, unlike the guarded fields around it.
            view.tell(new Program.Schedule.ScheduleMetadataUpdate(metadata), self());

            if (canInterruptMaster != null)
                view.tell(canInterruptMaster, self());
        }

        private Program.Schedule.LinkMetadata linkMetadata() {
            return linkMetadata;
        }
    }

    class BreaksScene extends Program.Breaks.Model implements Scene {

        public void project(ActorRef view) {

            // Break messages are sent only for breaks that have been recorded; nothing is sent
            // when both are null.
            if (started != null)
                view.tell(new BreakStarted(started.end, started.id), self());

            if (next != null)
                view.tell(new NextBreak(next.start), self());
        }
    }
}
