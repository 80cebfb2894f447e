/*
 * Forwards Akka log events to SLF4J through the parent logger, first adding MDC entries: a radio
 * id for events logged from classes in the radio package, and an event flag for events logged by
 * EventLogger; both are cleared after each event.
 */
package com.belnovik.fluo.radio.logging.actor;

import akka.actor.ActorPath;
import akka.actor.ActorPath$;
import akka.event.Logging;
import akka.event.slf4j.Slf4jLogger;
import akka.japi.JavaPartialFunction;

import com.belnovik.fluo.radio.actor.Radio;

import org.slf4j.MDC;

import scala.PartialFunction;
import scala.runtime.BoxedUnit;

public class RadioLogger extends Slf4jLogger {

	private static final String RADIO = "radio";
	private static final String RADIO_PACKAGE = "com.belnovik.fluo.radio";
	private static final String EVENT = "event";
	
	private final PartialFunction<Object, BoxedUnit> receive = new JavaPartialFunction<Object,BoxedUnit>() {
		@Override
		public BoxedUnit apply(Object x, boolean isCheck) throws Exception {
			// Returning normally during the check marks every message as handled; onReceive
			// decides what to do with it.
			if (isCheck) return null;

			onReceive(x);
			return BoxedUnit.UNIT;
		}
	};

	@Override
	public PartialFunction<Object, BoxedUnit> receive() {
		return receive;
	}

	public void onReceive(Object message) throws Exception {
		if (message instanceof Logging.InitializeLogger) {
			super.receive().apply(message);
		} else if (message instanceof Logging.LogEvent) {
			onLogEvent((Logging.LogEvent) message);
		} else {
			unhandled(message);
		}
	}

	private void onLogEvent(Logging.LogEvent event) {
		boolean isRadio = event.logClass().getPackage().getName().startsWith(RADIO_PACKAGE);
		if (isRadio) {
			ActorPath path = ActorPath$.MODULE$.fromString(event.logSource());
			String radioId = Radio.idOf(path);
			if (radioId != null) MDC.put(RADIO, radioId);
		}
		
		if (EventLogger.class.equals(event.logClass())) {
			MDC.put(EVENT, "true");
		}
		
		try {
			super.receive().apply(event);
		} finally {
			MDC.remove(RADIO);
			MDC.remove(EVENT);
		}
	}
}
