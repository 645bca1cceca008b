package app.files;

import com.google.api.client.http.HttpResponseException;

import com.google.api.client.util.Preconditions;

/**
 * getCause casts to HttpResponseException, so any other cause type throws ClassCastException.
 */
public class HttpErrorException extends Exception {

	public HttpErrorException(HttpResponseException cause) {
		super(Preconditions.checkNotNull(cause));
	}

	@Override
	public HttpResponseException getCause() {
		return (HttpResponseException)super.getCause();
	}
}
