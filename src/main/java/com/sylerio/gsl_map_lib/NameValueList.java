/*
 * Keeps name-value pairs in insertion order with unique names. addValue replaces the value of an
 * existing name and appends otherwise, so getValue and getElement see one entry per name.
 */
package com.sylerio.gsl_map_lib;

import java.util.ArrayList;

public class NameValueList {

	protected ArrayList items=null;
	
	
	public NameValueList() {
		items=new ArrayList();
	}
	
	public NameValueList(String name,Object value) {
		items=new ArrayList();
		items.add(new NameValue(name,value));
	}
	
	/**
	 * Searches linearly by exact string comparison; a match updates the entry in place and ends
	 * the loop, so the size grows only for new names.
	 */
	public void addValue(String name,Object value) {
		int i=0;
		int l=items.size();
		boolean found=false;
		for(i=0;i<l && !found;i++) {
			if(((NameValue)items.get(i)).getName().compareTo(name)==0) {
				((NameValue)items.get(i)).setValue(value);
				found=true;
			}
		}
		if(!found) {
			items.add(new NameValue(name,value));
		}
	}
	
	public void clear() {
		items.clear();
	}
	
	/**
	 * An index outside 0 to size-1 returns null instead of throwing.
	 */
	public NameValue getElement(int index) {
		if(index>=0 && index<items.size() ) {
			return (NameValue)items.get(index);	
		}
		return null;
	}
	
	 public int getSize() {
		return items.size();
	}
	 
	
	
	/**
	 * Returns null both for an unknown name and for a name stored with a null value.
	 */
	public Object getValue(String name) {
		int i=0;

		int l=items.size();
		Object value=null;
		for(i=0;i<l;i++) {
			if(((NameValue)items.get(i)).getName().compareTo(name)==0) {
				value=((NameValue)items.get(i)).getValue();
			}
		}
		return value;
		
	}
	
}
