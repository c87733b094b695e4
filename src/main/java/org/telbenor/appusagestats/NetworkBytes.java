/*
 * Running received and sent byte totals for one app on one network type.
 */
package org.telbenor.appusagestats;

public class NetworkBytes {
	long rxBytes=0,txBytes=0;
	boolean hasBytes(){
		return rxBytes+txBytes>0;
	}
}
