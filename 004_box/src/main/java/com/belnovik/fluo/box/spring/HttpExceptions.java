/*
 * Holds runtime exceptions whose @ResponseStatus annotation sets the HTTP status Spring sends when
 * one reaches it. Each type has one shared instance, so code can pass or throw a status without
 * building a new exception.
 */
package com.belnovik.fluo.box.spring;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

public class HttpExceptions {

	/**
	 * Only a holder for the nested types; it is never instantiated.
	 */
	private HttpExceptions() { }

	@ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
	public static class UnavailableException extends ResponseStatusException {
		/**
		 * One instance per type is created when the class loads, so its stack trace shows that
		 * point rather than where it is later thrown or set as an error result.
		 */
		public static final UnavailableException SINGLETON = new UnavailableException();
	}

	@ResponseStatus(HttpStatus.BAD_REQUEST)
	public static class BadRequestException extends ResponseStatusException {
		public static final BadRequestException SINGLETON = new BadRequestException();
	}

	@ResponseStatus(HttpStatus.CONFLICT)
	public static class ConflictException extends ResponseStatusException {
		public static final ConflictException SINGLETON = new ConflictException();
	}

	@ResponseStatus(HttpStatus.NOT_FOUND)
	public static class NotFoundException extends ResponseStatusException {
		public static final NotFoundException SINGLETON = new NotFoundException();
	}

	@ResponseStatus(HttpStatus.UNAUTHORIZED)
	public static class UnauthorizedException extends ResponseStatusException {
		public static final UnauthorizedException SINGLETON = new UnauthorizedException();
	}

	@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
	public static class InternalServerError extends ResponseStatusException {
		public static final InternalServerError SINGLETON = new InternalServerError();
	}


	/**
	 * Common base, so a caller can catch every status exception in one clause.
	 */
	public abstract static class ResponseStatusException extends RuntimeException {}
}
