/*
 * Fetches the zone list with an authenticated GET, reusing Operation for threading, conditional
 * requests and error mapping. The private task asks requestGet to decode the body as Zone[].
 * getResponse then normalises the decoded body, so callers read an array field whether the server
 * sent one zone or many. setMessageConverters adds an extra string converter for
 * application/octet-stream replies before the base converters are appended.
 */
package com.sylerio.caminossobrarbe.api.server.operation;

import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.server.Service;

import java.util.Arrays;
import java.util.Collections;

import org.springframework.http.ContentCodingType;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class GetZones extends Operation<GetZones.Response> {

	public static class Response extends Operation.Response {
		public com.sylerio.caminossobrarbe.api.model.entities.Zone[] zones;
	}

	public static class Request extends Operation.Request {

		public Request() {
			this(null);
		}

		/**
		 * The value is epoch milliseconds, typically the lastModified of an earlier response; the
		 * base class turns it into If-Modified-Since.
		 */
		public Request(Long lastModified) {
			super(lastModified);
		}
	}

	public GetZones(Service service,	BaseDialogManager loadingHandler, Service.RequestHandler handler, int progressMessageId, GetZones.Request request) {
		super(service, loadingHandler, handler, progressMessageId, request);
	}

	/**
	 * Builds the same header set as GetZone: JSON content type, JSON or octet-stream accepted, and
	 * gzip requested.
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
	GetZones.RequestAsyncTask createAsyncTask() {
		return new GetZones.RequestAsyncTask();
	}

	@Override
	GetZones.Response getResponse(ResponseEntity responseEntity) {
		GetZones.Response response = new GetZones.Response();

		if (responseEntity != null) {
			response.responseStatus = responseEntity.getStatusCode();
		}
		
		// A single Zone body is wrapped in a one-element array and a Zone[] is used as is; any
		// other body, null included, leaves zones null.
		if (responseEntity.getBody() instanceof com.sylerio.caminossobrarbe.api.model.entities.Zone) {
			response.zones = new com.sylerio.caminossobrarbe.api.model.entities.Zone[] { (com.sylerio.caminossobrarbe.api.model.entities.Zone) responseEntity.getBody() };
		} else if (responseEntity.getBody() instanceof com.sylerio.caminossobrarbe.api.model.entities.Zone[]) {
			response.zones = (com.sylerio.caminossobrarbe.api.model.entities.Zone[]) responseEntity.getBody();			
		}

		return response;
	}
	
	@Override
	protected String getURLPath() {
		return mService.baseUrl + "/" + mService.getAppContext().getString(R.string.service_api_zones_operation);
	}
	
	@Override
	protected void setMessageConverters(RestTemplate restTemplate, HttpMessageConverter<?>[] converters) {
		// supports is widened so this converter claims Zone[] as well as String, but only for
		// application/octet-stream, the one media type set below.
		StringHttpMessageConverter stringMessageConverter = new StringHttpMessageConverter() {
			@Override
			public boolean supports(Class<?> clazz) {
				return String.class.equals(clazz) || com.sylerio.caminossobrarbe.api.model.entities.Zone[].class.equals(clazz);
			}
		};
		stringMessageConverter.setSupportedMediaTypes(Collections.singletonList(MediaType.APPLICATION_OCTET_STREAM));
		// Added before super appends the shared Jackson converter and the plain string converter,
		// so it is tried ahead of them; converters the RestTemplate constructor registered still
		// come first.
		restTemplate.getMessageConverters().add(stringMessageConverter);
		super.setMessageConverters(restTemplate, converters);
	}
	
	private class RequestAsyncTask extends Operation.RequestAsyncTask {
		@Override
		protected Operation.Response request(String... params)
				throws IllegalAccessException, InstantiationException {
			GetZones.Response response = null;

			response = (GetZones.Response) requestGet(this,
					GetZones.Response.class, com.sylerio.caminossobrarbe.api.model.entities.Zone[].class);

			return response != null ? response : null;
		}
	}
}
