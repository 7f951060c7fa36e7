/*
 * Approves or denies one pending event by POSTing to an id-specific URL through the Operation
 * flow. The approve flag picks which string-resource path format is used, and eventId fills it.
 * The Request body carries the optional denial reason. getResponse reads the returned event from
 * the body and an id from a custom response header.
 */
package com.sylerio.caminossobrarbe.api.server.operation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.Event;
import com.sylerio.caminossobrarbe.api.server.Service;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public class ManagePendingEvent extends Operation {

	public static class Response extends Operation.Response {
		public Event event;
		public Long eventId;
	}

	public static class Request extends Operation.Request {
		/**
		 * With NON_NULL, a Request built with the no-arg constructor is serialised without a
		 * denialReason key.
		 */
		@JsonInclude(JsonInclude.Include.NON_NULL)
		public String denialReason;
		
		public Request() {
		}
		
		public Request(String denialReason) {
			this.denialReason = denialReason;
		}
	}
	
	Long eventId;
	boolean approve;
	
	public ManagePendingEvent(Service service, BaseDialogManager loadingHandler, Service.RequestHandler handler, int progressMessageId, Request request, Long eventId, boolean approve) {
		super(service, loadingHandler, handler, progressMessageId, request);
		this.eventId = eventId;
		this.approve = approve;
	}

	@Override
	protected HttpHeaders getHttpHeaders() {
		return mService.getAuthHttpHeaders();
	}
	
	@Override
	protected String getURLPath() {
		String pathFormat = approve ? mService.getAppContext().getString(R.string.service_api_approve_event_operation) :
			mService.getAppContext().getString(R.string.service_api_deny_event_operation); 
				
		// The id is formatted as text into the chosen resource string, so 42 becomes "42"; a null
		// eventId becomes the text null.
		String path = String.format(pathFormat, eventId + "");
		return mService.baseUrl + "/" + path; 
	}
	
	@Override
	ManagePendingEvent.RequestAsyncTask createAsyncTask() {
		return new ManagePendingEvent.RequestAsyncTask();
	}

	@Override
	ManagePendingEvent.Response getResponse(ResponseEntity responseEntity) {
		ManagePendingEvent.Response response = new ManagePendingEvent.Response();

		if (responseEntity != null) {
			// Only the first value of the custom header is used; a non-numeric value makes
			// Long.valueOf throw NumberFormatException.
			if (responseEntity.getHeaders().containsKey("X-sobrarbeRoutesApp-params")) {
				String eventId = responseEntity.getHeaders().get("X-sobrarbeRoutesApp-params").get(0);
				response.eventId = Long.valueOf(eventId);
			}
			
			// The body is cast straight to Event, so a body of another type throws
			// ClassCastException; on 400 replies the base class swallows that and keeps a plain
			// Response.
			response.event = (Event) responseEntity.getBody();
			
		}
		
		return response;
	}
	
	private class RequestAsyncTask extends Operation.RequestAsyncTask {
		@Override
		protected Operation.Response request(String... params)
				throws IllegalAccessException, InstantiationException {
			ManagePendingEvent.Response response = null;

			// requestPost makes the base class send mRequest as the JSON body; Event.class is the
			// type the reply body is decoded into.
			response = (ManagePendingEvent.Response) requestPost(this,
					ManagePendingEvent.Response.class, Event.class);

			return response != null ? response : null;
		}
	}
}
