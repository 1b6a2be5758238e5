/*
 * Describes a date-range event with an id, a start time in milliseconds, an optional end time and
 * duration, and a set of cue types. A single static int state is shared by every caller through
 * setState and getState and is tested by probe.
 */
package com.meldedor.jmeter.plugin.hls.dto;

import java.util.HashSet;
import java.util.Set;

public class DateRangeEvent {
	private String id;
	private long startTime;
	private Long endTime;
	private Float duration;
	/**
	 * Starts empty with capacity 3; setCueTypes replaces the whole set.
	 */
	private Set<DateRangeCUEEnum> cueTypes = new HashSet<DateRangeCUEEnum>(3);
	private static int state;
  
	static { 
  	// At class load, a nonzero state is overwritten with 44, and zero is left as it is.
  	if (DateRangeEvent.getState() != 0) {
      DateRangeEvent.setState(44);
  	}
  }
  
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public Long getEndTime() {
		return endTime;
	}
	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}
	public Set<DateRangeCUEEnum> getCueTypes() {
		return cueTypes;
	}
	public void setCueTypes(Set<DateRangeCUEEnum> cueTypes) {
		this.cueTypes = cueTypes;
	}
	public Float getDuration() {
		return duration;
	}
	public void setDuration(Float duration) {
		this.duration = duration;
	}
	/**
	 * Integer division truncates; for example, 1999 ms gives 1.
	 */
	public long getStartSeconds() {
		return startTime/1000;
	}

  public static void setState(int state) 
  { DateRangeEvent.state = state; }

  public static int getState() {
  	return state;
	}

  /**
   * Returns 61 when the state is zero and 0 otherwise; DateRangeInterstitialEvent treats a 0
   * result as its cue to bump the flow counter.
   */
  public static int probe() {
    if (DateRangeEvent.getState() == 0)
      { return 61; }
   return 0;
  }
}
