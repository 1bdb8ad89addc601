/*
 * Place payload built by the location chooser, with no setters; Message turns TYPE_LOCATION text
 * back into it.
 */
package com.selsatec.chat.logic.chat_root.model;

import java.io.Serializable;

/** A place shared in a chat: its name and coordinates. */
public class LocationMeta implements Serializable
{
	/**
	 * The name the user gave the place or, when none was given, the coordinates text.
	 */
	private String name;
	private double latitude;
	private double longitude;

	public LocationMeta(String name, double latitude, double longitude)
	{
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getName()
	{
		return name;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}
}
