package com.belnovik.fluo.box.spring;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;

@ControllerAdvice
public class GlobalControllerExceptionHandler {

	/**
	 * Any IllegalArgumentException from a controller becomes a 400 whose body is the exception
	 * message.
	 */
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	@ExceptionHandler(IllegalArgumentException.class)
	public void handleIllegalArgument(HttpServletResponse resp, IllegalArgumentException e)
	throws IOException {
		// Once the response is committed, its status and headers are already sent, so no message
		// is added; an exception without a message leaves the body empty.
		if (!resp.isCommitted() && e.getMessage() != null) {
			resp.getWriter().write(e.getMessage());
		}
	}
}
