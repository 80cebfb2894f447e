/*
 * Runs a peer's microphone console. A main mixer feeds a client splitter, which feeds this actor.
 * When a microphone source attaches to this actor's drain, it builds a per-source chain and sends
 * the room options to the parent. That chain is a mic mixer, plus a compressor keyed through a
 * sidechain splitter when enabled, and detaching the source tears the chain down. Schedule and
 * break feedback drives a muted flag. While it is set, every known mic is switched off and
 * switching any back on is refused. Threshold acts are clamped before they reach the compressor.
 */
package com.belnovik.fluo.radio.conference.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.belnovik.audio.AudioProtocol;
import com.belnovik.audio.actor.AudioActor;
import com.belnovik.audio.actor.AudioCompressor;
import com.belnovik.audio.actor.AudioMixer;
import com.belnovik.audio.actor.AudioSplitter;
import com.belnovik.audio.actor.PeerMixer;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.audio.control.actor.AudioController;
import com.belnovik.conference.Conference;
import com.belnovik.fluo.conference.actor.RoomController;
import com.belnovik.program.Program;
import com.belnovik.protocol.Protocol;

import java.util.LinkedHashMap;
import java.util.Map;

public class PeerController extends AudioController {
  /**
   * Bounds for compressor thresholds: values above MAX_THRESHOLD drop to it, values below
   * MIN_THRESHOLD rise to it.
   */
  public static final int MAX_THRESHOLD = -20;
  public static final int MIN_THRESHOLD = -56;
  private final Scene scene = new Scene();
  private final ScheduleModel scheduleModel = new ScheduleModel();
  private final BreaksModel breaksModel = new BreaksModel();
  private final ActorRef mixer;
  private final ActorRef clientSplitter;
  private final ActorRef room;
  private final boolean useCompressor;
  /**
   * Set by mute and cleared by unMute only when neither the schedule link nor a break is active.
   */
  private boolean muted;
  /**
   * These stay null until a source attaches; splitter and compressor are only created when
   * useCompressor is true.
   */
  private ActorRef micMixer;
  private ActorRef splitter;
  private ActorRef compressor;

  public PeerController(
      final boolean useCompressor,
      final int maxPeers) {
    this.useCompressor = useCompressor;
    mixer = context().actorOf(Props.create(AudioMixer.class), "mixer");
    clientSplitter = context().actorOf(Props.create(AudioSplitter.class), "client-splitter");
    attach(mixer, clientSplitter);
    attach(clientSplitter, self());
    room = context().actorOf(Props.create(RoomController.class, self(), false, maxPeers), "room-controller");
  }


  protected void onAct(final AudioControl.Transport act) {
    // While muted, every FlipPlay act is dropped, whichever way it flips.
    if(act instanceof AudioControl.Transport.FlipPlay && muted) return;
    // Before any source has attached, there is no mic mixer and transport acts are dropped.
    if(micMixer != null) micMixer.tell(act, self());
  }

  protected void onAct(final AudioControl.Microphone act) {
    if (act instanceof AudioControl.Microphone.SetThreshold) {
      onSetThreshold((AudioControl.Microphone.SetThreshold) act);
    } else if(act instanceof AudioControl.Microphone.RemoveMic) {
      room.tell(new RoomController.Kick(((AudioControl.Microphone.RemoveMic) act).id), self());
    } else unhandled(act);
  }

  private void onSetThreshold(final AudioControl.Microphone.SetThreshold setThreshold) {
    // Without a compressor, either because no source is attached yet or because compression is
    // off, threshold acts are ignored.
    if(compressor == null) return;
    double value = setThreshold.value;
    // NaN maps to the minimum. For example, -10 becomes -20, -70 becomes -56 and -30 passes
    // through.
    if(Double.isNaN(value)) {
      value = MIN_THRESHOLD;
    } else if (value > MAX_THRESHOLD) {
      value = MAX_THRESHOLD;
    } else if(value < MIN_THRESHOLD){
      value = MIN_THRESHOLD;
    }
    Object payload = setThreshold;
    // An in-range act is forwarded as is; a clamped value (NaN always, since NaN never equals
    // itself) is logged and sent as a new act.
    if(value != setThreshold.value) {
      log.warning("Threshold value [{}] out of bounds, resetting to [{}].", setThreshold.value, value);
      payload = new AudioControl.Microphone.SetThreshold(value);
    }
    compressor.tell(payload, self());
  }

  protected void projectScene(final ActorRef view) {
    scene.project(view);
  }

  @Override
  protected void onFeedback(final Protocol.Feedback feedback) {
    // Schedule and break feedback only updates their models, which may mute or unmute, and is not
    // recorded in the scene.
    if(feedback instanceof Program.Schedule)
      scheduleModel.update(feedback);
    else if(feedback instanceof Program.Breaks)
      breaksModel.update(feedback);
    else if(feedback instanceof Conference)
      scene.update(feedback);
    else super.onFeedback(feedback);
  }

  protected void onFeedback(final AudioControl.Microphone feedback) {
    scene.update((Protocol.Feedback) feedback);
    respond((Protocol.Feedback) feedback);
  }

  protected void onFeedback(final AudioControl.Transport feedback) {
    scene.update((Protocol.Feedback) feedback);
    respond((Protocol.Feedback) feedback);
  }

  @Override
  protected AudioActor.Processor.Design makeDesign() {
    return new MicConsoleDesign();
  }

  @Override
  protected void onPacket(final AudioProtocol.Flow.Packet packet) {
    emit(packet);
  }

  private void mute() {
    log.info("Muting microphones.");
    muted = true;
    // The flag is set even with no mic mixer, so later PlayFlipped reports can still be turned off
    // by the model.
    if(micMixer == null) return;
    // Sends a play-off flip for every mic the scene knows, that is, each joined user.
    scene.transportMap.keySet().forEach(p ->
      micMixer.tell(new AudioControl.Transport.FlipPlay(p, false), self()));
  }

  private void unMute() {
    // For example, if master disconnects during a break, the break is still started, so muted
    // stays set until the break ends.
    if(!(scheduleModel.isLinkOn() || breaksModel.started() != null)) {
      log.info("Resetting muted state.");
      muted = false;
    }
  }

  class MicConsoleDesign extends AudioActor.Processor.Design {
    MicConsoleDesign() {
      super(PeerController.this);
    }

    protected AudioActor.ProcessorDesign.ProcessorDrainDesign makeDrainDesign() {
      return new MicConsoleDrainDesign();
    }

    class MicConsoleDrainDesign extends AudioActor.ProcessorDesign.ProcessorDrainDesign {
      MicConsoleDrainDesign() {
        super(MicConsoleDesign.this);
      }

      @Override
      protected void onAttach(final AudioProtocol.AudioLink.AudioAttach attach) {
        // Attachment from the client splitter is the regular downstream link handled by the base
        // drain; any other sender is taken as a microphone source.
        if (clientSplitter.equals(sender())) {
          super.onAttach(attach);
        } else {
          // A microphone source attached: build its mixing chain and hand it to the room. The chain
          // is unnamed, as the one of a source that just detached may still be stopping.
          micMixer = context().actorOf(Props.create(PeerMixer.class));
          // With compression, the source goes through the compressor into the mixer. The mic mixer
          // goes through a splitter that feeds both the mixer and the compressor's sidechain
          // input.
          if (useCompressor) {
            splitter = context().actorOf(Props.create(AudioSplitter.class));
            compressor = context().actorOf(Props.create(AudioCompressor.class, true));
            AudioActor.attach(sender(), compressor);
            AudioActor.attach(compressor, mixer);
            AudioActor.attach(micMixer, splitter);
            AudioSplitter.sequentialAttach(splitter, new AudioSplitter.AttachParams(mixer), new AudioSplitter.AttachParams(compressor, "sidechain"));
          } else {
            // Without compression, the mic mixer and the source both feed the mixer directly.
            AudioActor.attach(micMixer, mixer);
            AudioActor.attach(sender(), mixer);
          }
          // Unlike the lobby, the room options are sent on each source attach, carrying the mic
          // mixer just built.
          final RoomController.RoomOptions options = new RoomController.RoomOptions(room, context(), micMixer, clientSplitter, null);
          context().parent().tell(options, self());
        }
      }

      @Override
      protected void onDetach(final AudioProtocol.AudioLink.AudioDetach detach) {
        if (clientSplitter.equals(sender())) {
          super.onDetach(detach);
        } else {
          // Links are removed before the compressor and splitter are stopped, mirroring how they
          // were wired in onAttach.
          if (useCompressor) {
            AudioActor.detach(compressor, mixer);
            AudioActor.detach(splitter, compressor, "sidechain");
            AudioActor.detach(sender(), compressor);
            context().stop(compressor);
            context().stop(splitter);
          } else {
            AudioActor.detach(sender(), mixer);
          }
          context().stop(micMixer);
        }
      }
    }
  }

  class TransportScene extends AudioControl.Transport.Model implements AudioController.Scene {
    public void project(final ActorRef view) {
      if (flipped != null) view.tell(flipped, self());
      if (gainSet != null) view.tell(gainSet, self());
    }
  }

  class Model implements Protocol.Model {
    protected final Map<String, TransportScene> transportMap = new LinkedHashMap<>();
    /**
     * Latest threshold feedback, kept so projection can replay it to new views.
     */
    protected AudioControl.Microphone.ThresholdSet threshold;

    public void update(final Protocol.Feedback feedback) {
      if (feedback instanceof AudioControl.Microphone.ThresholdSet) {
        onThresholdSet((AudioControl.Microphone.ThresholdSet) feedback);
      } else if (feedback instanceof AudioControl.Transport.PlayFlipped) {
        onPlayFlipped((AudioControl.Transport.PlayFlipped) feedback);
      } else if (feedback instanceof AudioControl.Transport.GainSet) {
        onGainSet((AudioControl.Transport.GainSet) feedback);
      } else if (feedback instanceof Conference.User.Joined) {
        onJoined((Conference.User.Joined) feedback);
      } else if (feedback instanceof Conference.User.Left) {
        onLeft((Conference.User.Left) feedback);
      }
    }

    protected void onThresholdSet(final AudioControl.Microphone.ThresholdSet thresholdSet) {
      threshold = thresholdSet;
    }

    private void onPlayFlipped(final AudioControl.Transport.PlayFlipped playFlipped) {
      final TransportScene scene = transportMap.get(playFlipped.tag);
      if(scene != null) {
        scene.update(playFlipped);
        // While muted, a report that a known mic turned on is answered with a play-off flip, so
        // mics stay silent.
        if(muted && playFlipped.on && micMixer != null)
          micMixer.tell(new AudioControl.Transport.FlipPlay(playFlipped.tag, false), self());
      }
    }

    private void onGainSet(final AudioControl.Transport.GainSet gainSet) {
      final TransportScene scene = transportMap.get(gainSet.tag);
      if(scene != null)
        scene.update(gainSet);
    }

    private void onJoined(final Conference.User.Joined joined) {
      // A repeated join replaces the entry and drops its stored flip and gain state.
      transportMap.put(joined.user, new TransportScene());
      respond(new AudioControl.Microphone.MicAdded(joined.user));
    }

    private void onLeft(final Conference.User.Left left) {
      transportMap.remove(left.user);
      respond(new AudioControl.Microphone.MicRemoved(left.user));
    }
  }

  class Scene extends Model implements AudioController.Scene {
    public void project(final ActorRef view) {
      // The threshold goes out before the mics, followed by each mic's add and transport state in
      // join order.
      if(threshold != null) view.tell(threshold, self());
      transportMap.forEach((p, s) -> {
        view.tell(new AudioControl.Microphone.MicAdded(p), self());
        s.project(view);
      });
    }
  }

  private class ScheduleModel extends Program.Schedule.Model {

    @Override
    protected void onScheduleState(final Program.Schedule.ScheduleState scheduleState) {
      super.onScheduleState(scheduleState);
      // When a schedule item reaches END, every host listed on that item is kicked from the room.
      if(Program.Schedule.State.END.equals(scheduleState.state)) {
        final Program.Schedule.ScheduleItem item = scheduleItem(scheduleState.id);
        item.hosts.forEach(h -> room.tell(new RoomController.Kick(h), self()));
      }
    }

    @Override
    protected void onProducerLink(final Program.Schedule.ProducerLink producerLink) {
      // The base model is updated first, so unMute checks link state that already includes this
      // change.
      super.onProducerLink(producerLink);
      if(producerLink.connected) mute();
      else unMute();
    }

    @Override
    protected void onMaster(final Program.Schedule.Master master) {
      super.onMaster(master);
      // Master connecting mutes; disconnecting only unmutes when no link is on and no break is
      // started.
      if(master.connected) mute();
      else unMute();
    }
  }

  private class BreaksModel extends Program.Breaks.Model {

    @Override
    protected void onBreakStarted(final Program.Breaks.BreakStarted started) {
      // The base update runs before mute or unMute, so the break state checked in unMute is
      // current.
      super.onBreakStarted(started);
      mute();
    }

    @Override
    protected void onBreakEnded(final Program.Breaks.BreakEnded ended) {
      super.onBreakEnded(ended);
      // The break has just ended here, so unmuting now depends only on the schedule link being
      // off.
      unMute();
    }
  }

}
