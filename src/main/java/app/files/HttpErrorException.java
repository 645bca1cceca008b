package app.files;

import p3.q_2;

import u3.c_2;

/**
 * getCause casts to q_2, so any other cause type throws ClassCastException.
 */
public class HttpErrorException extends Exception {

	public HttpErrorException(q_2 cause) {
		super(c_2.d(cause));
	}

	@Override
	public q_2 getCause() {
		return (q_2)super.getCause();
	}
}
