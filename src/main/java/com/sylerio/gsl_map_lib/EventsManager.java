package com.sylerio.gsl_map_lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * Events mangager class handles the map object's an interface listeners
 */
public class EventsManager 
{
	private HashMap listeners = new HashMap();
	
	/*
	 * Register the events listeners.
	 */
	public void register(ActionListener actionListener,String type)
	{
		if(this.listeners!=null)
		{
			// A list is created on the first registration per type; the same listener may be added
			// more than once and is then called once per entry.
			ArrayList controlsList = (ArrayList)this.listeners.get(type);
			if(controlsList!=null)
			{
				controlsList.add(actionListener);
			}
			else
			{
				controlsList = new ArrayList();
				controlsList.add(actionListener);
				this.listeners.put(type,controlsList);
			}
		}
	}
	
	/*
	 * Triggers an event.
	 */
	@SuppressWarnings("unchecked")
	public void trigger(Event evt)
	{
		
		if(this.listeners!=null)
		{			
			// Listeners run in registration order for the event's type.
			ArrayList<ActionListener> controlsList = (ArrayList<ActionListener>)this.listeners.get(evt.getType());
	
			if(controlsList != null)
			{
				// Iterate over a copy so listeners may (un)register while the event is dispatched
				for(ActionListener actionLis : (ArrayList<ActionListener>)controlsList.clone())
				{
					try {
						if(actionLis.actionPerformed(evt))
						{
							// A listener returning true consumes the event; later listeners are
							// not called.
							break;
						}
					}
					catch(Exception e) 
					{
						// A failing listener is logged and dispatch moves on to the next one.
						e.printStackTrace();
						Log.e("[EventsManager]", 
								e.getMessage()!=null
									?evt.getType()+": "+e.getMessage()
									:evt.getType()+": "+"Unspecified error.");
					}
				}	
			}					
		}		
	}
	
	/*
	 * Unregisters an event listener for the given event type.
	 */
	public void unregister(ActionListener actionListener,String type)
	{
		if(this.listeners!=null)
		{
			ArrayList controlsList = (ArrayList)this.listeners.get(type);
			if(controlsList!=null)
			{
				// Removes only the first matching entry; an unknown type or listener is ignored.
				controlsList.remove(actionListener);
			}
		}
	}
}
