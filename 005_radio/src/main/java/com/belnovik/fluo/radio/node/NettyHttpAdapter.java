/*
 * Dispatches full HTTP requests to actor controllers registered by path prefix. handle finds a
 * controller for the request path, lets that path's interceptor turn the request into a message or
 * reject it with a status, then asks the controller and writes the reply as a JSON body.
 * Controller and interceptor maps are concurrent, so registration may change while Netty threads
 * serve requests; add and remove update both maps together.
 */
package com.belnovik.fluo.radio.node;

import akka.actor.ActorRef;
import akka.dispatch.ExecutionContexts;
import akka.dispatch.OnComplete;
import akka.pattern.Patterns;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belnovik.io.endpoint.EndpointUtil;
import com.belnovik.io.endpoint.http.HttpEndpoint;
import com.belnovik.io.endpoint.http.HttpUtil;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.concurrent.ExecutionContext;

public class NettyHttpAdapter extends HttpEndpoint.RequestHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(NettyHttpAdapter.class);
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final int TIMEOUT = 30 * 1000;  // 30 sec
	
	private Map<String, ActorRef> controllers = new ConcurrentHashMap<>();
	private Map<String, HttpRequestInterceptor> interceptors = new ConcurrentHashMap<>();
	
	public void addController(String path, ActorRef controller, HttpRequestInterceptor interceptor) {
		controllers.put(path, controller);
		interceptors.put(path, interceptor);
	}

	public void removeController(String path) {
		controllers.remove(path);
		interceptors.remove(path);
	}
	
	@Override
	public boolean handle(ChannelHandlerContext ctx) throws Exception {
		FullHttpRequest request = HttpEndpoint.request(ctx);
		LOGGER.debug("Handling request from [{}].", EndpointUtil.remoteAddress(ctx));
		
		// ErrorHandler is marked Sharable, so this one instance can be appended to every request's
		// pipeline to turn uncaught exceptions into a 500.
		ctx.pipeline().addLast(ErrorHandler.SINGLETON);
		
		String path = new QueryStringDecoder(request.uri()).path();
		Map.Entry<String, ActorRef> entry = entry(path);
		if (entry == null) {
			HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.NOT_FOUND);
			return true;
		}
		
		ActorRef controller = entry.getValue();
		HttpRequestInterceptor interceptor = interceptors.get(entry.getKey());
		
		Object msg;
		try {
			msg = interceptor.intercept(request);
		} catch (HttpInterceptionException e) {
			// The exception's status becomes the response status and its message the body.
			HttpUtil.flushResponseAndClose(ctx, request, e.status, e.getMessage().getBytes());
			return true;
		}
		
		// The ask times out after 30000 ms; the result handler runs on the channel's own executor.
		Patterns.ask(controller, msg, TIMEOUT).onComplete(new ResultHandler(ctx, request), ec(ctx));
		return true;
	}
	
	private Map.Entry<String, ActorRef> entry(String path) {
		for (Map.Entry<String, ActorRef> entry : controllers.entrySet()) {
			// Keys are used as regular expressions followed by .*, so "/radio" matches "/radio/1"
			// and also "/radios"; when several keys match, the one returned depends on map
			// iteration order.
			if (path.matches(entry.getKey() + ".*")) {
				return entry;
			}
		}
		
		return null;
	}

	private static class ResultHandler extends OnComplete<Object> {
		
		private final ChannelHandlerContext ctx;
		private final FullHttpRequest request;
		
		private ResultHandler(ChannelHandlerContext ctx, FullHttpRequest request) {
			this.ctx = ctx;
			this.request = request;
		}

		@Override
		public final void onComplete(Throwable failure, Object success) throws Throwable {
			try {
				// An ask timeout or a failure reply from the controller arrives here as failure
				// and is answered with a 500.
				if (failure != null) {
					onFailure(failure);
				} else {
					HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.OK, MAPPER.writeValueAsBytes(success));
				}
			} catch (JsonProcessingException e) {
				HttpUtil.flushResponseAndClose(ctx, request, HttpResponseStatus.INTERNAL_SERVER_ERROR,
						e.getMessage().getBytes());
			} finally {
				// The channel is closed whatever the outcome.
				ctx.close();
			}
		}
		
		private void onFailure(Throwable failure) {
			LOGGER.error("Message handling error.", failure);
			HttpUtil.flushInternalErrorAndClose(ctx, request);
		}
	}
	
	@ChannelHandler.Sharable
	private static class ErrorHandler extends ChannelHandlerAdapter {
		
		private static final ErrorHandler SINGLETON = new ErrorHandler();
		
		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
			LOGGER.error("Error handling request from [{}].", EndpointUtil.remoteAddress(ctx), cause);
			HttpUtil.flushResponseAndClose(ctx, HttpEndpoint.request(ctx), HttpResponseStatus.INTERNAL_SERVER_ERROR);
		}
	}
	
	private ExecutionContext ec(ChannelHandlerContext ctx) {
		// Errors thrown by callbacks on this context are only logged.
		return ExecutionContexts.fromExecutor(ctx.executor(), (cause) -> LOGGER.error("Execution error.", cause));
	}
	
	public static final class HttpInterceptionException extends Exception {
		
		public final HttpResponseStatus status;

		public HttpInterceptionException(HttpResponseStatus status) {
			this("", status);
		}
		
		public HttpInterceptionException(String msg, HttpResponseStatus status) {
			super(msg);
			this.status = status;
		}
	}
	
	/**
	 * Implementations turn a request into the message asked of the controller, or throw
	 * HttpInterceptionException to answer with its status instead.
	 */
	public interface HttpRequestInterceptor {
		
		Object intercept(FullHttpRequest request) throws HttpInterceptionException;
	}
}
