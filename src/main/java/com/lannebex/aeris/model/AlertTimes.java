/*
 * Holds added, begins, expires and issued times, each as a Number plus an ISO string.
 */
package com.lannebex.aeris.model;

public class AlertTimes {
	public Number added;
	public String addedISO;
	public Number begins;
	public String beginsISO;
	public Number expires;
	public String expiresISO;
	public Number issued;
	public String issuedISO;
	
}
