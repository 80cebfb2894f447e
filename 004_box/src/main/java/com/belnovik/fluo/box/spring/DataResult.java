/*
 * Adapts a Scala future into a Spring DeferredResult. The constructor registers this object as the
 * completion callback, and the controller returns the public deferred field. That field is filled
 * once the future ends with a failure, with a protocol error, or with a value passed through the
 * mapper.
 */
package com.belnovik.fluo.box.spring;

import akka.dispatch.OnComplete;

import com.belnovik.protocol.Protocol;

import java.util.function.Function;

import org.slf4j.Logger;
import org.springframework.web.context.request.async.DeferredResult;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

public class DataResult<T> extends OnComplete<Object> {

    private final Function<Object, T> mapper;
    private final Logger logger;

    public final DeferredResult<T> deferred;

    public DataResult(Future<Object> future, Function<Object, T> mapper, ExecutionContext ec, Logger logger) {
        this.mapper = mapper;
        this.logger = logger;
        this.deferred = new DeferredResult<>();

        // Registered last because the callback can fire on the execution context as soon as this
        // runs, and it needs mapper, logger and deferred already set.
        future.onComplete(this, ec);
    }

    @Override
    public void onComplete(Throwable failure, Object result) throws Throwable {
        if (failure != null) {
            logger.warn("Data failure.", failure);
            deferred.setErrorResult(failure);
        } else if (result instanceof Protocol.Error) {
            // A Protocol.Error reply is treated as the caller's fault: its cause is only logged,
            // and the client gets 400 through the shared BadRequestException.
            logger.warn("User error.", ((Protocol.Error) result).cause);
            deferred.setErrorResult(HttpExceptions.BadRequestException.SINGLETON);
        } else {
            // A mapper may throw a ResponseStatusException to reply with that exception's status
            // instead of a result; any other exception it throws becomes the error result too.
            try {
                deferred.setResult(mapper.apply(result));
            }
            catch (RuntimeException e) {
                deferred.setErrorResult(e);
            }
        }
    }
}
