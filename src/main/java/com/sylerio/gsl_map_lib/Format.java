package com.sylerio.gsl_map_lib;

public class Format {
	//constants to control data truncation
	private static final double minAbsValue = Math.pow(10,-3);
	/**
	 * Rounding only applies to magnitudes from 0.001 (minAbsValue) up to 1e7. Values outside that
	 * range are returned unrounded.
	 */
	private static final double maxAbsValue = Math.pow(10,7);

    /** 
    * Property: nameValueList 
    * {<NameValueList>}
    */
	protected NameValueList nameValueList;

    /** 
    * Property: externalProjection 
    * {String} The external projection of the map widget.
    */
	protected String externalProjection;

    /** 
    * Property: internalProjection 
    * {String} Internal projection of the map widget.
    */
	protected String internalProjection;

    /** 
    * Property: data 
    * {Object} This will be set with the data structure after every read 
    *     and with every write.
    */
	protected Object data;

    /** 
    * Property: keepData 
    * {boolean} Maintain a reference (<data>) to the most recently read or 
    * written data.  Default is false.
    */
	protected boolean keepData;

    /** 
    * Property: truncateDecimals 
    * {int} Decimal position. If positive, retains the number of specified 
    * decimal positions. If zero, truncates decimal places. 
    * If negative, has no effect. Default is -1.
    */
	protected int truncateDecimals;

	/**
	* Constructor: Format
	* Creates a format with an empty <NameValueList> and default properties.
	*/
	public Format() {
		nameValueList = new NameValueList();
		// these are here just for reference, to know they exist. These are
		//  already initialized to NULL on all objects
		externalProjection = null;
		internalProjection = null;
		data = null;
		keepData = false;
		truncateDecimals = -1;
	}

    /** 
    * Method: roundToDecimals
    *  Optionally a Format class can have the ability to round the
    *  coordinates.
    * 
    * Parameters:
    * value - {float} The value to be rounded.
    *
    * Returns:
    * {float} The rounded value according to the truncateDecimals property.
    */
	protected double roundToDecimals(double value) {
	    // Zero decimals casts to int, which truncates toward zero: 2.7 gives 2 and -2.7 gives -2.
	    // Magnitudes beyond the int range saturate at Integer.MIN_VALUE or MAX_VALUE.
	    if(this.truncateDecimals==0)
	    	return (int)value;  //truncation
	    if(this.truncateDecimals>-1) {
	        // Rounds half up at the given decimals. With 2 decimals, 3.14159 gives floor(314.159 +
	        // 0.5) / 100 = 3.14.
	        double factor = Math.pow(10,this.truncateDecimals);
	        //TODO: check this with negative decimals...
	        if((Math.abs(value)>=minAbsValue))
	        	if(Math.abs(value)<maxAbsValue)
	            	value = Math.floor(value*factor+.5)/factor;
	    }
	    return value;
	}
	
	public Format(NameValueList nameValuePairList) {
		nameValueList = new NameValueList();
		// these are here just for reference, to know they exist. These are
		//  already initialized to NULL on all objects
		externalProjection = null;
		internalProjection = null;
		data = null;
		keepData = false;
		truncateDecimals = -1;
		// The caller's list is stored by reference, replacing the empty list built above.
		nameValueList = nameValuePairList;
	}
	
	public Object getData() {
		return this.data;
	}
	
	public String getExternalProjection() {
		return this.externalProjection;
	}
	
	public String getInternalProjection() {
		return this.internalProjection;
	}
	
	public boolean getKeepData() {
		return this.keepData;
	}
	
	public int getTruncateDecimals() {
		return this.truncateDecimals;
	}
	
	public void setTruncateDecimals(int truncateDecimals) {
		this.truncateDecimals = truncateDecimals;
	}
}
