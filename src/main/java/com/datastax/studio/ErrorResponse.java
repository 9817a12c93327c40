/*
 * Contract pairing a numeric status with an arbitrary entity object that describes an error.
 */
package com.datastax.studio;

public interface ErrorResponse {
	abstract int status();
	abstract Object entity();
}
