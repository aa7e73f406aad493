package com.melmelio.core.model.schedules;

import com.melmelio.core.util.DateUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Countdown schedule: its JSON has no days, scene or target state.
 */
public class ScheduleTimer extends Schedule{

	public static String GATEWARE_SCHEDULE_TYPE = "timer";

	/**
	 * Remaining time before the end of the schedule (for timer)
	 */
	public int remainingTime;


	//timer part
	/**
	 * Timeout for the timer schedule in seconds
	 */
	public int timeout;
	/**
	 * On/Off option
	 */
	public boolean turnOn;

	/**
	 * Complete constructor
	 * @param enabled
	 * @param timeout 
	 * @param daysOfWeek
	 * @param turnOn 
	 */
	public ScheduleTimer(boolean enabled, int timeout, boolean[] daysOfWeek, boolean turnOn) {
		// remainingTime starts at 0.
		super(enabled,daysOfWeek);
		this.timeout = timeout;
		this.turnOn = turnOn;
	}

	/**
	 * Complete constructor
	 * @param enabled
	 * @param timeout 
	 * @param daysOfWeek
	 * @param turnOn 
	 * @param remainingTime 
	 */
	public ScheduleTimer(boolean enabled, int timeout, boolean[] daysOfWeek, boolean turnOn, int remainingTime) {
		super(enabled,daysOfWeek);
		this.timeout = timeout;
		this.turnOn = turnOn;
		this.remainingTime = remainingTime;
	}

	/**
	 * Return a deep clone of this schedule
	 */
	public ScheduleTimer deepClone(){

		boolean [] newDaysOfWeek = new boolean[] {daysOfWeek[0],daysOfWeek[1],daysOfWeek[2],daysOfWeek[3],daysOfWeek[4],daysOfWeek[5],daysOfWeek[6]};

		ScheduleTimer newSchedule = new ScheduleTimer(this.enabled,this.timeout,newDaysOfWeek,turnOn );
		// Copied separately because the constructor used above does not take it.
		newSchedule.remainingTime = this.remainingTime;

		return newSchedule;
	}

	public static ScheduleTimer getDefaultProgram(){
		
		// 120 seconds, which encodes as 2 minutes.
		return new ScheduleTimer(true, 120, new boolean[]{false,false,false,false,false,false,false}, true);
	}

	@Override
	public JSONObject encodeDescriptionAsJSON() {
		JSONObject jsonObject = new JSONObject();

		// Timeout is kept in seconds but sent in whole minutes; integer division drops the rest,
		// e.g. 150 s is sent as 2.
		try{

			//timeout part (in minutes)
			jsonObject.put("timeout", this.timeout/60);

			//onOff part
			jsonObject.put("onOff", turnOn);


		}catch(JSONException ex){
			ex.printStackTrace();
		}

		return jsonObject;
	}


	public static ScheduleTimer getInstanceFromJSON(JSONObject jsonObject){

		ScheduleTimer scheduleTimer = null;

		String scheduleType = jsonObject.optString("type");
		
		if ("empty".equals(scheduleType)){
			return null;
		}

		boolean enabled = jsonObject.optBoolean("enabled");

		// A "d" object is required. Its timeout is in minutes and is turned into seconds, e.g. 2
		// becomes 120.
		JSONObject data = jsonObject.optJSONObject("d");

		//timeout part
		int timeout = data.optInt("timeout")*60;

		//onOff part
		boolean turnOn = data.optBoolean("onOff");

		//end part
		String end = jsonObject.optString("end");
		// "end" is read from the top-level object, not from "d".
		int remainingTime = 0;
		if (! end.equals("")){
			//parse date
			try {
				Date endTime = DateUtils.dayTimeTimeZoneFormat.parse(end);
				long now = System.currentTimeMillis();
				// Seconds from now until end, e.g. an end 90 s ahead gives 90. A parse failure
				// leaves 0.
				remainingTime = (int) ((endTime.getTime() - now) / 1000);
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}

		//for timer there are no days (a timer is almost for one day)
		boolean[] weekDaysBooleans = new boolean[7];

		// Always seven unselected days.
		scheduleTimer = new ScheduleTimer(enabled, timeout, weekDaysBooleans, turnOn);

		// An end already in the past clamps to 0.
		if (remainingTime>=0)
			scheduleTimer.remainingTime = remainingTime;
		else
			scheduleTimer.remainingTime = 0;


		return scheduleTimer;
	}

}
