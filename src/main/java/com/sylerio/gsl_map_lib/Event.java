/*
 * Carries an event type, an optional payload and an optional pixel position; getErrorObject
 * returns the payload only when it is an ErrorObject, and null otherwise.
 */
package com.sylerio.gsl_map_lib;

public class Event {
	private String type;
	/**
	 * NaN means no screen position was given; test it with Float.isNaN, since NaN never equals
	 * itself.
	 */
	private float pxX = Float.NaN;
	private float pxY = Float.NaN;
	private Object object = null;

	public Event(String type) {
		this.type = type;
	}

	public Event(String type, Object obj) {
		this.type = type;
		this.object = obj;
	}

	public Event(String type, float pxX, float pxY) {
		this.type = type;
		this.pxX = pxX;
		this.pxY = pxY;
	}

	public Event(String type, Object obj, float pxX, float pxY) {
		this.type = type;
		this.object = obj;
		this.pxX = pxX;
		this.pxY = pxY;
	}

	public ErrorObject getErrorObject() {
		if (this.object != null && this.object instanceof ErrorObject) {
			return (ErrorObject) this.object;
		} else {
			return null;
		}
	}

	public Object getObject() {
		return object;
	}

	public float getPxX() {
		return pxX;
	}

	public float getPxY() {
		return pxY;
	}

	public String getType() {
		return type;
	}

	public static class ErrorObject {

		private Object object = null;
		private String message = null;

		/**
		 * Package-private, so only classes in this package can build error payloads.
		 */
		ErrorObject(String message, Object object) {
			this.message = message;
			this.object = object;
		}

		public String getMessage() {
			return message;
		}

		public Object getObject() {
			return object;
		}

	}

}
