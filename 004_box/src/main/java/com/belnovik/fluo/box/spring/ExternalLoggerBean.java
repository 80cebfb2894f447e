/*
 * Contract for a bean that hands out an Akka ActorRef through logger().
 */
package com.belnovik.fluo.box.spring;

import akka.actor.ActorRef;

public interface ExternalLoggerBean {

	ActorRef logger();

}
