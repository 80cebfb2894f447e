/*
 * Actor subscribed to dead letters that frees Netty reference-counted buffers carried by
 * undelivered messages, either audio packets or bare ByteBufs, and logs each release at debug
 * level.
 */
package com.belnovik.fluo.radio.node;

import akka.actor.DeadLetter;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.belnovik.audio.AudioProtocol;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.ReferenceCounted;

public class RadioDeadLetterListener extends UntypedActor {

	protected final LoggingAdapter log = Logging.getLogger(context().system(), this);

	@Override
	public void onReceive(Object msg) throws Exception {
		if (msg instanceof DeadLetter) {
			onDeadLetter((DeadLetter) msg);
		} else {
			unhandled(msg);
		}
	}

	private void onDeadLetter(DeadLetter deadLetter) {
		Object message = deadLetter.message();
		if (message instanceof AudioProtocol.Flow.Packet) {
			release(deadLetter, ((AudioProtocol.Flow.Packet) message).data);
		} else if (message instanceof ByteBuf) {
			release(deadLetter, (ByteBuf) message);
		}
	}
	
	private void release(DeadLetter deadLetter, ReferenceCounted object) {
		// A count of zero means the buffer is already freed; releasing it again would throw.
		if (object.refCnt() == 0) return;
		
		// Drops one reference, not all, so a buffer retained elsewhere stays alive.
		ReferenceCountUtil.release(object);
		logLeakedPacket(deadLetter);
	}
	
	private void logLeakedPacket(DeadLetter deadLetter) {
		log.debug("Released leaked packet [{}] from [{}] to [{}]", deadLetter.message().getClass(),
				deadLetter.sender(), deadLetter.recipient());
	}
}
