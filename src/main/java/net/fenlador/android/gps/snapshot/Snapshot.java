/*
 * Plain holder for one saved position: an id, an optional name, latitude, longitude and the time
 * it was taken. Only the name can change after construction.
 */
package net.fenlador.android.gps.snapshot;

import java.util.Date;

/**
 * A named GPS position and the time it was taken.
 */
public class Snapshot {

	private int id;
	private String name;
	private double latitude;
	private double longitude;
	private Date timestamp;

	/**
	 * Leaves the name null.
	 */
	public Snapshot(double latitude, double longitude) {
		this(latitude, longitude, null);
	}

	public Snapshot(double latitude, double longitude, String name) {
		// A new snapshot gets id 0 and the current time. addSnapshot never writes the id, so the
		// stored row gets its own id while this object keeps 0.
		this(0, name, latitude, longitude, new Date());
	}

	/**
	 * Rebuilds a stored snapshot.
	 */
	public Snapshot(int id, String name, double latitude, double longitude, Date timestamp) {
		this.id = id;
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.timestamp = timestamp;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public Date getTimestamp() {
		return timestamp;
	}
}
