/*
 * Stand-in for the media measurement library (com.adobe.adms.mediameasurement), which no registry
 * serves: the state of one media item as handed to the delegate.
 */
package com.adobe.adms.mediameasurement;

public class ADMS_MediaState {
	/** "OPEN", "MILESTONE", "MONITOR" or "CLOSE" (the stand-in sends OPEN and CLOSE only). */
	public String mediaEvent;
	public String name;
	/** Seconds played so far. */
	public double timePlayed;
}
