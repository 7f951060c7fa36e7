/*
 * Fetches one Zone from the server with an authenticated GET and passes it through the shared
 * Operation flow. invoke() on the base class starts the private task, whose request() calls
 * requestGet with Zone as the body type. The base class then uses getURLPath and getHttpHeaders to
 * build the call and getResponse to turn the reply into a GetZone.Response. The Request carries
 * only an optional lastModified for conditional fetching.
 */
package com.sylerio.caminossobrarbe.api.server.operation;

import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.server.Service;

import java.util.Arrays;

import org.springframework.http.ContentCodingType;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class GetZone extends Operation {

	public static class Response extends Operation.Response {
		public com.sylerio.caminossobrarbe.api.model.entities.Zone zone;
	}

	public static class Request extends Operation.Request {

		public Request() {
			this(null);
		}

		/**
		 * A non-null lastModified, in epoch milliseconds, makes the base class send
		 * If-Modified-Since; null leaves the header out.
		 */
		public Request(Long lastModified) {
			super(lastModified);
		}
	}

	public GetZone(Service service,	BaseDialogManager loadingHandler, Service.RequestHandler handler, int progressMessageId, GetZone.Request request) {
		super(service, loadingHandler, handler, progressMessageId, request);
	}

	/**
	 * Builds a JSON content type, accepts JSON or application/octet-stream and asks for gzip; the
	 * request itself takes its headers from getHttpHeaders.
	 */
	public HttpHeaders getCommonHttpHeaders() {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.setAccept(Arrays
				.asList(new MediaType[] { MediaType.APPLICATION_JSON,
						MediaType.APPLICATION_OCTET_STREAM }));
		headers.setAcceptEncoding(ContentCodingType.GZIP);

		return headers;
	}

	@Override
	protected HttpHeaders getHttpHeaders() {
		return mService.getAuthHttpHeaders();
	}

	@Override
	GetZone.RequestAsyncTask createAsyncTask() {
		return new GetZone.RequestAsyncTask();
	}

	@Override
	GetZone.Response getResponse(ResponseEntity responseEntity) {
		GetZone.Response response = new GetZone.Response();

		if (responseEntity != null) {
			// The status is copied first, so callers see it even when the body is not a Zone and
			// zone stays null.
			response.responseStatus = responseEntity.getStatusCode();
		}

		if (responseEntity.getBody() instanceof com.sylerio.caminossobrarbe.api.model.entities.Zone) {
			response.zone = (com.sylerio.caminossobrarbe.api.model.entities.Zone) responseEntity.getBody();
		}

		return response;
	}
	
	@Override
	protected String getURLPath() {
		// The path segment comes from a string resource and is joined to the service base URL with
		// a slash.
		return mService.baseUrl + "/" + mService.getAppContext().getString(R.string.service_api_my_zone_operation);
	}
	
	private class RequestAsyncTask extends Operation.RequestAsyncTask {
		@Override
		protected Operation.Response request(String... params)
				throws IllegalAccessException, InstantiationException {
			GetZone.Response response = null;

			// Zone.class is the type the converters decode the body into; the base class
			// instantiates GetZone.Response.class directly only for error and 304 replies.
			response = (GetZone.Response) requestGet(this,
					GetZone.Response.class, com.sylerio.caminossobrarbe.api.model.entities.Zone.class);

			return response != null ? response : null;
		}
	}

}
