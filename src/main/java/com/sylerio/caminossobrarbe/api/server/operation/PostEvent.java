/*
 * Creates an event on the server by POSTing it with authentication headers through the Operation
 * flow. The Request wraps the Event, and the private task calls requestPost with Event as the
 * reply type. getResponse then returns the stored event together with the id sent back in a custom
 * header.
 */
package com.sylerio.caminossobrarbe.api.server.operation;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.Event;
import com.sylerio.caminossobrarbe.api.server.Service;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public class PostEvent extends Operation {

	public static class Response extends Operation.Response {
		public Event event;
		public Long eventId;
	}

	public static class Request extends Operation.Request {
		/**
		 * JsonUnwrapped writes the Event's properties at the top level of the body instead of
		 * under an event key.
		 */
		@JsonUnwrapped
		public Event event;
		
		public Request(Event event) {
			this.event = event;
		}
	}
	
	public PostEvent(Service service, BaseDialogManager loadingHandler, Service.RequestHandler handler, int progressMessageId, PostEvent.Request request) {
		super(service, loadingHandler, handler, progressMessageId, request);
	}

	@Override
	protected HttpHeaders getHttpHeaders() {
		return mService.getAuthHttpHeaders();
	}
	
	@Override
	protected String getURLPath() {
		return mService.baseUrl + "/" + mService.getAppContext().getString(R.string.service_api_post_events_operation);
	}
	
	@Override
	PostEvent.RequestAsyncTask createAsyncTask() {
		return new PostEvent.RequestAsyncTask();
	}

	@Override
	PostEvent.Response getResponse(ResponseEntity responseEntity) {
		PostEvent.Response response = new PostEvent.Response();

		if (responseEntity != null) {
			// Only the first value of the custom header is used, and it must parse as a long or
			// Long.valueOf throws NumberFormatException.
			if (responseEntity.getHeaders().containsKey("X-sobrarbeRoutesApp-params")) {
				String eventId = responseEntity.getHeaders().get("X-sobrarbeRoutesApp-params").get(0);
				response.eventId = Long.valueOf(eventId);
			}
			
			// A null body leaves event null; a body that is not an Event throws
			// ClassCastException.
			response.event = (Event) responseEntity.getBody();
			
		}
		
		return response;
	}
	
	private class RequestAsyncTask extends Operation.RequestAsyncTask {
		@Override
		protected Operation.Response request(String... params)
				throws IllegalAccessException, InstantiationException {
			PostEvent.Response response = null;

			response = (PostEvent.Response) requestPost(this,
					PostEvent.Response.class, Event.class);

			return response != null ? response : null;
		}
	}
}
