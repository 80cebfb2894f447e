/*
 * Keeps a Netty global traffic shaping handler's read limit in line with the cached network
 * settings. It subscribes to the settings topic when constructed, applies the limit at once, and
 * reapplies it on each network options update; the handler is released when the actor stops.
 */
package com.belnovik.fluo.box.actor;

import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.UntypedActor;

import com.belnovik.actor.spring.AkkaSpring;
import com.belnovik.akka.util.PubSubEventBus;
import com.belnovik.fluo.box.Cache;
import com.belnovik.fluo.box.FluoBox;

import io.netty.handler.traffic.GlobalTrafficShapingHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class BoxBandwidthControl extends UntypedActor {

  private final GlobalTrafficShapingHandler handler;
  private final Cache cache;

  @Autowired
  public BoxBandwidthControl(GlobalTrafficShapingHandler handler, Cache cache) {
    this.handler = handler;
    this.cache = cache;

    PubSubEventBus.bus(context().system()).subscribe(self(), "SettingsTopic");

    // Applied at construction so the limit holds before any update message arrives.
    updateLimits();
  }

  @Override
  public void postStop() throws Exception {
    // The handler is released only when this actor stops.
    handler.release();
  }

  @Override
  public void onReceive(Object msg) throws Exception {
    if (msg instanceof FluoBox.Manage.NetworkOptionsUpdated) {
      updateLimits();
    }
    else {
      unhandled(msg);
    }
  }

  /**
   * Example: a download limit of 512 becomes 524288 bytes per second on the handler.
   */
  private void updateLimits() {
    // download limit is configured in KiB/s
    handler.setReadLimit(cache.settings().network.downloadLimit * 1024);
  }

  /**
   * Props come from the Spring extension so the constructor's handler and cache are injected;
   * prototype scope gives each actor its own bean.
   */
  public static Props props(ActorSystem system) {
    return AkkaSpring.get(system).props(BoxBandwidthControl.class);
  }
}
