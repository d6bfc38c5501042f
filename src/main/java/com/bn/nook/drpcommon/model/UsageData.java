/*
 * Carries an event string and its data as public fields, both null by default.
 */
package com.bn.nook.drpcommon.model;

public class UsageData {
	  public String event;
	    public String data;

	    public UsageData() {
	    }

	    public UsageData(String event, String data) {
	        this.event = event;
	        this.data = data;
	    }
}
