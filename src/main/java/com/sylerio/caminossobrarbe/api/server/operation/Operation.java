/*
 * Runs one HTTP call on a background thread, reports the outcome to a Service.RequestHandler and
 * shows a loading dialog while it runs. invoke() starts the subclass task, and onPreExecute shows
 * the dialog. doInBackground calls the subclass request(), which calls requestGet, requestPost or
 * requestDelete, and onPostExecute passes the result to processResult. The private request method
 * builds a fresh RestTemplate from the subclass URL and headers, sends If-Modified-Since when
 * asked, and maps 304, 400, other HTTP errors and success into Response objects. Results with a
 * negative or missing error code go to onError and the rest go to onSuccess.
 */
package com.sylerio.caminossobrarbe.api.server.operation;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.BeanDeserializerFactory;
import com.fasterxml.jackson.databind.deser.DefaultDeserializationContext;
import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.api.server.Service;
import com.rennera.ada.CEntity;
import com.rennera.ada.Entity;
import com.rennera.ada.validators.ValidationResult;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

public abstract class Operation<T extends Operation.Response> {

	/**
	 * Getter detection is off, so only public fields and annotated ones are bound from JSON;
	 * errorMessage maps from msg and result from errorcode.
	 */
	@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY, getterVisibility = JsonAutoDetect.Visibility.NONE)
	public static class Response extends CEntity implements Serializable {

		@JsonProperty("msg")
		String errorMessage;
		@JsonIgnore
		HttpStatus responseStatus;
		@Override
		@JsonIgnore
		public void setStatus(Integer status) {
			super.setStatus(status);
		}

		@JsonProperty("errorcode")
		Integer result = 0;

		public Long lastModified;
		/**
		 * Stays true unless the server answers 304 Not Modified.
		 */
		public boolean isModifiedSince = true;
        
		@JsonIgnore
		public HttpStatus getResponseStatus() {
			return responseStatus;
		}
	}

	/**
	 * The CEntity getters are marked JsonIgnore, so a POSTed request body holds only the subclass
	 * fields.
	 */
	public static abstract class Request extends CEntity {
		/**
		 * Never serialised; request() turns it into the If-Modified-Since header instead.
		 */
		@JsonIgnore
		public Long lastModified;

		public Request() {
			this(null);
		}

		public Request(Long lastModified) {
			this.lastModified = lastModified;
		}

		@Override
		@JsonIgnore
		public Long getID() {
			return super.getID();
		}

		@Override
		@JsonIgnore
		public Entity getParent() {
			return super.getParent();
		}

		@Override
		@JsonIgnore
		public int getStatus() {
			return super.getStatus();
		}

		@Override
		@JsonIgnore
		public List<ValidationResult> getValidationResult() {
			return super.getValidationResult();
		}

		@Override
		@JsonIgnore
		public String getValidationResultString() {
			return super.getValidationResultString();
		} 
	}

	protected abstract class RequestAsyncTask extends AsyncTask<String, Integer, Response> {

		/**
		 * Set on the background thread when request() throws, then read by processResult on the UI
		 * thread.
		 */
		Exception mException;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Operation.this.onPreExecute();
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			// A cancelled task reports nothing to the handler.
			if (isCancelled()) return;
			processResult(result);
		}

		@Override
		protected Response doInBackground(String... params) {
            Response response = null;
			try {
				// Any exception, including failures that request() rethrows, is stored rather than
				// thrown, so the UI thread can report it.
				response = request(params);
			} catch (Exception e) {
				mException = e;
				Log.e(getClass().getSimpleName(), "Request error", e);
			}
			return response;
		}

		protected boolean processResult(Response result) {
			// After unattach() the handler is null, so the result is dropped without any callback.
			if (mRequestHandler == null) return false;

			// A thrown exception is reported with error code 0 and the exception's own message.
			if (result == null && mException != null) {
				Operation.this.onPostExecute();
				mRequestHandler.onError(result, 0,	mException.getMessage(), mException);
				return false;
			} else if (result != null && result.result == null) {
				// No result code: reported as a general error
				Operation.this.onPostExecute();
				onFailure(result, ERROR_CODE_GENERAL, result.errorMessage);
			} else if (result != null && result.result < 0) {
				// A negative errorcode, such as the -1 the base class sets for HTTP errors, goes
				// to onFailure with the server's msg.
				Operation.this.onPostExecute();
				onFailure(result, result.result, result.errorMessage);
			} else {
				// Everything else counts as success, including result 0, a 304 reply, or a null
				// result with no stored exception; the handler runs before the dialog is hidden.
				mRequestHandler.onSuccess(result);
				Operation.this.onPostExecute();
			}
            return true;
		}

		protected void onFailure(Response r, Integer errorCode, String message) {
			// Only codes of -1 or below are reported. For example, code -1 with message 400 - Bad
			// Request gives "r: <response> - 400 - Bad Request / ", and with no message the text
			// ends in System general error.
			if (errorCode != null && errorCode <= -1) {
				String fullMessage = "r: " + r + " - " + (message != null ? (message + " / ") : "");
                if (message == null) {
			        fullMessage += "System general error";
                }
				mRequestHandler.onError(r, errorCode, fullMessage, null);
			}
		}

		/**
		 * Notifies the handler through onStart, then cancels with interruption so a blocking
		 * network read can be stopped.
		 */
		public boolean cancel() {
			if (mRequestHandler != null) {
				mRequestHandler.onStart();
			}
			return cancel(true);
		}

		protected abstract Response request(String... params)
				throws IllegalAccessException, InstantiationException;
	}

	/**
	 * Shared by every operation; it is the Jackson converter configured once in the static block
	 * below.
	 */
	public static HttpMessageConverter mDefaultHttpMessageConverter;
	private static ResponseErrorHandler mResponseErrorHandler;

	static {
		DefaultDeserializationContext.Impl deserContext = new DefaultDeserializationContext.Impl(BeanDeserializerFactory.instance);
		ObjectMapper mapper = new ObjectMapper(null, null, deserContext);
		// With USE_GETTERS_AS_SETTERS off, Jackson does not fill collection or map properties
		// through their getters.
		mapper.configure(MapperFeature.USE_GETTERS_AS_SETTERS, false);

		MappingJackson2HttpMessageConverter jacksonHttpMessageConverter = new MappingJackson2HttpMessageConverter() {
			@Override
			protected Object readInternal(Class<?> returnClass, HttpInputMessage inputMessage){
				JavaType jt = getJavaType(returnClass);
				// Every type, Zone and Zone[] included, is read from the body here. Read failures
				// become HttpMessageNotReadableException.
				try {
					return getObjectMapper().readValue(inputMessage.getBody(), jt);
				} catch (IOException ex) {
					throw new HttpMessageNotReadableException("Could not read JSON: " + ex.getMessage(), ex);
				}
			}
		};
		jacksonHttpMessageConverter.setObjectMapper(mapper);
		mDefaultHttpMessageConverter = jacksonHttpMessageConverter;

		// hasError lets 200, 201, 304 and 400 through to request(), which handles them itself. Any
		// other status reaches handleError, whose IOException subtype RestTemplate wraps in
		// ResourceAccessException.
		mResponseErrorHandler = new ResponseErrorHandler() {

			@Override
			public void handleError(ClientHttpResponse t) throws IOException {
				throw new ResponseErrorException(t.getStatusCode());
			}

			@Override
			public boolean hasError(ClientHttpResponse t) throws IOException {
				switch (t.getStatusCode()) {
				case BAD_REQUEST:
				case OK:
				case CREATED:
				case NOT_MODIFIED:
					return false;
				}
				return true;
			}
		};
	}
    
    /**
     * Carries the HTTP status out of the error handler; because it is an IOException, RestTemplate
     * wraps it and request() can find it as the cause.
     */
    private static class ResponseErrorException extends IOException {

		HttpStatus mStatus;

		public ResponseErrorException(HttpStatus status) {
			mStatus = status;
		}

		public HttpStatus getStatusCode() {
			return mStatus;
		}
	}

	/**
	 * Result code given to every HTTP-level failure; processResult treats any negative code as an
	 * error.
	 */
	public static final int ERROR_CODE_GENERAL = -1;

	/**
	 * A negative value turns the loading dialog off for this operation.
	 */
	int mLoadingMessageResId;

	RequestAsyncTask mAsyncTask;

	Service.RequestHandler mRequestHandler;
	BaseDialogManager mLoadingHandler;

	Service mService;

	Request mRequest;

	/**
	 * Id the dialog manager returned when the dialog was shown, used later to remove that same
	 * dialog.
	 */
	int loadingId;

	Operation(Service service, BaseDialogManager loadingHandler, Service.RequestHandler handler, int loadingMessageResId, Request request) {
		mLoadingMessageResId = loadingMessageResId;
		mRequestHandler = handler;
		mLoadingHandler = loadingHandler;
		mService = service;
		mRequest = request;
	}

	protected Object requestDelete(AsyncTask<String, Integer, Response> task,
			Class<?> returnClass, Class<?> genericClass)
			throws IllegalAccessException, InstantiationException {

		return request(HttpMethod.DELETE, task, returnClass, genericClass);
	}

	protected Object requestGet(AsyncTask<String, Integer, Response> task,
			Class<?> returnClass, Class<?> genericClass)
			throws IllegalAccessException, InstantiationException {

		return request(HttpMethod.GET, task, returnClass, genericClass);
	}

	protected Object requestPost(AsyncTask<String, Integer, Response> task,
			Class<?> returnClass, Class<?> genericClass)
			throws IllegalAccessException, InstantiationException {

		return request(HttpMethod.POST, task, returnClass, genericClass);
	}

	private Object request(HttpMethod method,
			AsyncTask<String, Integer, Response> task, Class<?> returnClass,
			Class<?> genericClass) throws IllegalAccessException,
			InstantiationException {
		
		String url = getURLPath();
		HttpStatus status = null;
		Object response = null;

		HttpHeaders headers = getHttpHeaders();

		// For example, lastModified 0 formats as Thu, 01 Jan 1970 00:00:00 GMT; the replace turns
		// a zone printed as GMT+00:00 into the plain GMT that HTTP dates use.
		if (mRequest.lastModified != null) {
			SimpleDateFormat headerDateFormatTemp = new SimpleDateFormat(
					"EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
			headerDateFormatTemp.setTimeZone(TimeZone.getTimeZone("GMT"));
			
			String lastModified = headerDateFormatTemp.format(new Date(mRequest.lastModified)).replace("GMT+00:00", "GMT");
			
			headers.set("If-Modified-Since", lastModified);
		}

		// Each cancellation check returns null, which doInBackground passes on unchanged.
		if (task.isCancelled()) return null;

		// A new template is built for each call, so converters added by setMessageConverters never
		// accumulate across calls.
		RestTemplate restTemplate = new RestTemplate();
		restTemplate.setErrorHandler(mResponseErrorHandler);

        StringHttpMessageConverter stringHttpMessageConverter = new StringHttpMessageConverter();
        
        // Subclasses may override setMessageConverters to add their own converters ahead of these
        // two.
        setMessageConverters(restTemplate, new HttpMessageConverter<?>[] { mDefaultHttpMessageConverter, stringHttpMessageConverter });
        
		// Only POST sends mRequest as a body; GET and DELETE send headers alone.
		HttpEntity<Object> requestObject = (HttpMethod.POST.equals(method)) ? new HttpEntity<Object>(mRequest, headers) : new HttpEntity<Object>(headers);

		if (task.isCancelled()) return null;

		ResponseEntity responseEntity;
		try {
			responseEntity = exchange(restTemplate, url, method, requestObject, genericClass);
		} catch (ResourceAccessException e) {
			// Statuses rejected by the error handler arrive here. For example, a 500 becomes a
			// returnClass instance with result -1 and message 500 - Internal Server Error. Other
			// access failures, such as no network, are rethrown and end up in mException.
			if (e.getCause() instanceof ResponseErrorException) {
				ResponseErrorException eResp = (ResponseErrorException)e.getCause();
				Response responseEx = (Response) returnClass.newInstance();
				HttpStatus statusCode = eResp.getStatusCode();
				responseEx.responseStatus = statusCode;
				responseEx.result = ERROR_CODE_GENERAL;
				responseEx.errorMessage = statusCode.value() + " - " + statusCode.getReasonPhrase();
				return responseEx;
			} else {
				throw e;
			}
		}

		if (task.isCancelled()) return null;

		status = responseEntity.getStatusCode();

		// A 304 gives an empty returnClass instance with result still 0, so processResult reports
		// success with isModifiedSince false.
		if (HttpStatus.NOT_MODIFIED.equals(status)) {
			Response responseEx = (Response) returnClass.newInstance();
			responseEx.isModifiedSince = false;
			responseEx.responseStatus = status;
			response = responseEx;
		} else if (HttpStatus.BAD_REQUEST.equals(status)) {
			// This plain Response is kept if getResponse throws, so a 400 is still reported with
			// result -1 even when its body can't be decoded.
			Response responseEx = new Response();
			try {
				responseEx = getResponse(responseEntity);
			} catch (Exception e) {
				// Can't decode content body. Ignored
			}
			responseEx.result = ERROR_CODE_GENERAL;
			responseEx.errorMessage = status.value() + " - " + status.getReasonPhrase();
			responseEx.responseStatus = status;
			response = responseEx;
		} else {
			Response responseEx;
			// An Integer body is taken as the result code itself rather than passed to
			// getResponse.
			if (Integer.class.equals(returnClass)) {
				responseEx = new Response();
				responseEx.result = (Integer) responseEntity.getBody();
				responseEx.responseStatus = status;
			} else {
				responseEx = getResponse(responseEntity);
			}
			if (responseEx != null && responseEntity.getHeaders().containsKey("Last-Modified")) {
				// Stores the Last-Modified header as epoch milliseconds, ready to pass back later
				// as Request.lastModified.
				responseEx.lastModified = responseEntity.getHeaders().getLastModified();
			}
			response = responseEx;
		}

		return response;
	}

	/**
	 * Hook that subclasses can override to change how the call is sent.
	 */
	protected ResponseEntity<?> exchange(RestTemplate restTemplate, String url, HttpMethod method, 
    		HttpEntity<?> requestObject, Class<?> genericClass, Object ... uriVariables) {
		return restTemplate.exchange(url, method, requestObject, genericClass);
	}

	protected void setMessageConverters(RestTemplate restTemplate, HttpMessageConverter<?>[] converters) {
		// These converters are appended after the ones the RestTemplate constructor already
		// registered.
		restTemplate.getMessageConverters().addAll(Arrays.asList(converters));
	}

	protected void onPreExecute() {
		showLoading(true);
	}

	protected void onPostExecute() {
		showLoading(false);
	}

	void showLoading(boolean visible) {
		// Nothing is shown or removed when the message id is negative or no dialog manager was
		// given.
		if (mLoadingMessageResId >= 0 && mLoadingHandler != null) {
			if (visible) {
				
				// Cancelling the dialog cancels the running task.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(
								DialogInterface dialogInterface) {
							if (mAsyncTask != null) {
								mAsyncTask.cancel();
							}
						}
					};
				
				loadingId = mLoadingHandler.show(mLoadingMessageResId, cancelListener);
			} else {
				mLoadingHandler.remove(loadingId);
			}
		}
	}

	public void invoke() {
		mAsyncTask = createAsyncTask();
		// The thread-pool executor lets several operations run at once instead of queuing on
		// AsyncTask's serial executor.
		mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
	}

	public void cancel() {
		// The dialog is hidden here because a cancelled task never reaches processResult.
		showLoading(false);
		if (mAsyncTask != null) {
			mAsyncTask.cancel();
		}
	}

	abstract RequestAsyncTask createAsyncTask();

	abstract Response getResponse(ResponseEntity responseEntity);

	protected abstract HttpHeaders getHttpHeaders();

	protected abstract String getURLPath();

	/**
	 * Drops the handler and service references, so a task that finishes later makes no callbacks.
	 */
	public void unattach() {
		mRequestHandler = null;
		mService = null;
	}
}
