/*
 * Builds the lobby's audio chain at startup, from a mic mixer into a client splitter and back into
 * this actor, and starts a room controller. The parent then gets the room options once, from the
 * constructor. Transport acts go to the mic mixer, and a mic-removal act becomes a kick sent to
 * the room. User join and leave feedback, plus transport and microphone feedback, update a
 * per-user scene that is replayed to each new view. Audio packets arriving here are emitted
 * unchanged.
 */
package com.belnovik.fluo.radio.conference.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.belnovik.audio.AudioProtocol;
import com.belnovik.audio.actor.AudioSplitter;
import com.belnovik.audio.actor.PeerMixer;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.audio.control.actor.AudioController;
import com.belnovik.conference.Conference;
import com.belnovik.fluo.conference.actor.RoomController;
import com.belnovik.protocol.Protocol;

import java.util.LinkedHashMap;
import java.util.Map;

public class LobbyController extends AudioController implements AudioControl.Microphone, Conference {
  private final Scene scene = new Scene();
  /**
   * Created as the fields are initialised, so it already exists when the constructor links it to
   * the client splitter.
   */
  private ActorRef micMixer = context().actorOf(Props.create(PeerMixer.class), "mic-mixer");
  private final ActorRef room;

  public LobbyController(
      final int maxPeers) {
    final ActorRef clientSplitter = context().actorOf(Props.create(AudioSplitter.class), "client-splitter");
    attach(micMixer, clientSplitter);
    attach(clientSplitter, self());
    room = context().actorOf(Props.create(RoomController.class, self(), false, maxPeers), "room-controller");
    final RoomController.RoomOptions options = new RoomController.RoomOptions(room, context(), micMixer, clientSplitter, null);
    // The parent gets the room, this context, the mic mixer and the client splitter, so it can
    // wire peers into this chain.
    context().parent().tell(options, self());
  }


  protected void onAct(final AudioControl.Transport act) {
    micMixer.tell(act, self());
  }

  protected void onAct(final AudioControl.Microphone act) {
    // Only mic removal is acted on here; every other microphone act is passed to unhandled.
    if(act instanceof AudioControl.Microphone.RemoveMic) {
      room.tell(new RoomController.Kick(((AudioControl.Microphone.RemoveMic) act).id), self());
    } else unhandled(act);
  }

  protected void projectScene(final ActorRef view) {
    scene.project(view);
  }

  @Override
  protected void onFeedback(final Protocol.Feedback feedback) {
    // Conference feedback only updates the scene and is not passed on through respond; any other
    // feedback goes to the base controller.
    if(feedback instanceof Conference)
      scene.update(feedback);
    else super.onFeedback(feedback);
  }

  protected void onFeedback(final AudioControl.Microphone feedback) {
    // Microphone and transport feedback is both recorded in the scene and passed on through
    // respond.
    scene.update((Protocol.Feedback) feedback);
    respond((Protocol.Feedback) feedback);
  }

  protected void onFeedback(final AudioControl.Transport feedback) {
    scene.update((Protocol.Feedback) feedback);
    respond((Protocol.Feedback) feedback);
  }

  @Override
  protected void onPacket(final AudioProtocol.Flow.Packet packet) {
    emit(packet);
  }

  class TransportScene extends AudioControl.Transport.Model implements AudioController.Scene {
    public void project(final ActorRef view) {
      // Only states that have been reported are sent, so an untouched mic projects nothing here.
      if (flipped != null) view.tell(flipped, self());
      if (gainSet != null) view.tell(gainSet, self());
    }
  }

  class Model implements Protocol.Model {
    /**
     * Insertion order keeps mics in join order when the scene is projected.
     */
    protected final Map<String, TransportScene> transportMap = new LinkedHashMap<>();

    public void update(final Protocol.Feedback feedback) {
      if (feedback instanceof AudioControl.Transport.PlayFlipped) {
        onPlayFlipped((AudioControl.Transport.PlayFlipped) feedback);
      } else if (feedback instanceof AudioControl.Transport.GainSet) {
        onGainSet((AudioControl.Transport.GainSet) feedback);
      } else if (feedback instanceof User.Joined) {
        onJoined((User.Joined) feedback);
      } else if (feedback instanceof User.Left) {
        onLeft((User.Left) feedback);
      }
    }

    private void onPlayFlipped(final AudioControl.Transport.PlayFlipped playFlipped) {
      // Feedback for a tag with no entry, such as a user not yet joined or already gone, is
      // dropped.
      final TransportScene scene = transportMap.get(playFlipped.tag);
      if(scene != null)
        scene.update(playFlipped);
    }

    private void onGainSet(final AudioControl.Transport.GainSet gainSet) {
      final TransportScene scene = transportMap.get(gainSet.tag);
      if(scene != null)
        scene.update(gainSet);
    }

    private void onJoined(final User.Joined joined) {
      // A repeated join for the same user replaces its entry, which drops any flip or gain state
      // stored before.
      transportMap.put(joined.user, new TransportScene());
      respond(new MicAdded(joined.user));
    }

    private void onLeft(final User.Left left) {
      transportMap.remove(left.user);
      respond(new MicRemoved(left.user));
    }
  }

  class Scene extends Model implements AudioController.Scene {
    public void project(final ActorRef view) {
      // MicAdded is sent before that mic's flip and gain state, so the view knows the mic before
      // it gets its state.
      transportMap.forEach((p, s) -> {
        view.tell(new MicAdded(p), self());
        s.project(view);
      });
    }
  }
}
