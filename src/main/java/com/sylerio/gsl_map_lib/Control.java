/*
 * Tracks a control's enabled, activated and ready flags and its Map; activating registers the
 * control as a map listener, and setMap repeats that for a control already active.
 */
package com.sylerio.gsl_map_lib;

/**
 * The control class
 * 
 *
 */
public class Control 
{
	protected boolean activated = false;
	protected boolean enabled;
	protected Map map = null;
	protected EventsManager events = new EventsManager();
	protected boolean ready = false;
	
	public Control() 
	{
		enabled = true;
	}

	protected void registerWithMap()
	{
		// Skipped when already active or without a map, so activate calls this before setting the
		// flag.
		if(isActivated()==false && getMap()!=null)
		{
			getMap().addControlListener(this);
		}
	}
	
	/*
	 * Constructor.
	 */
	public Control(boolean activate) 
	{
		this.enabled = true;
		this.activated = activate;
	}
	
	/*
	 * Constructor.
	 */
	public Control(boolean activate,boolean ready) 
	{
		this.enabled = true;
		this.activated = activate;
		this.ready = ready;
	}
	/*
	 * Activates the control. 
	 */
	public void activate() 
	{		
		if(!this.activated)
		{
			this.registerWithMap();		
		}
		this.activated = true;
	}
	
	public EventsManager getEvents() {
		return events;
	}
	
	public Map getMap() {
		return map;
	}
	
	public boolean isActivated() {
		return activated;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setMap(Map map) {
		this.map = map;
		if (this.activated) {
			// Cleared first so activate registers with the new map.
			this.activated = false;
			this.activate();
		}
	}
}
