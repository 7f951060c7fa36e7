/*
 * Event callback; returning true stops EventsManager calling the remaining listeners.
 */
package com.sylerio.gsl_map_lib;

public interface ActionListener
{
	public boolean actionPerformed(Event evt);
}
