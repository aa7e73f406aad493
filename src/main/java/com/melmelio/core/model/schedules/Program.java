/*
 * Models a schedule that, at a start time on selected weekdays, turns a device on or off and
 * applies a target state, and converts it to and from JSON. getInstanceFromJSON reads the "d"
 * object that encodeDescriptionAsJSON writes. Scene, mode and brightness come from Schedule, and
 * both deepClone and getTargetState expect the scene type that matches the mode.
 */
package com.melmelio.core.model.schedules;

import android.graphics.Color;

import com.melmelio.core.model.Sequence;
import com.melmelio.core.util.Hour;

import org.json.JSONException;
import org.json.JSONObject;

public class Program extends Schedule implements StartAndEndTime{
	
	public static String GATEWARE_SCHEDULE_TYPE = "program";
	
	/**
	 * On/Off option
	 */
	public boolean turnOn;
	
	/**
	 * Start time of the scheduler
	 */
	public Hour startTime;

	/**
	 * Complete constructor
	 * @param enabled
	 * @param startTime
	 * @param daysOfWeek
	 * @param turnOn
	 * @param scheduleMode
	 * @param scene
	 */
	public Program(boolean enabled, Hour startTime, boolean[] daysOfWeek,
			boolean turnOn, int scheduleMode, Object scene, int brightness) {
		super(enabled, daysOfWeek, scheduleMode, scene, brightness);
		this.startTime = startTime;
		this.turnOn = turnOn;
	}
	
	/**
	 * Return a deep clone of this schedule
	 */
	public Program deepClone(){
		
		//init object
		Hour newStartTime = new Hour(this.startTime.hourOfDay,this.startTime.minute );
		
		// deepClone puts the start time and the first seven weekdays into new objects and copies
		// the scene by mode, as PresenceSimulator does; a mode outside 0 to 2 leaves the copy's
		// scene null.
		boolean [] newDaysOfWeek = new boolean[] {daysOfWeek[0],daysOfWeek[1],daysOfWeek[2],daysOfWeek[3],daysOfWeek[4],daysOfWeek[5],daysOfWeek[6]};
		
		Object newScene = null;
		if (mode==0){
			newScene = scene;
		}else if (mode == 1){
			//color mode
			newScene = new float[] {((float[])scene)[0], ((float[])scene)[1],((float[])scene)[2]};
		}else if (mode==2){
			//sequence scene 
			newScene = new Sequence(((Sequence)scene).colors, ((Sequence)scene).preset);
			((Sequence)newScene).fadeDuration = ((Sequence)scene).fadeDuration;
			((Sequence)newScene).colorDuration = ((Sequence)scene).colorDuration;
		}
		
		Program newSchedule1 = new Program(this.enabled, newStartTime,newDaysOfWeek,turnOn, mode, newScene, brightness);
		
		return newSchedule1;
	}

	public static Program getDefaultProgram(boolean isRgb, int temperature){
		//init float array color
		float[] colorArray = new float[3];

		//init white color
		Color.colorToHSV(0xFFFFFFFF, colorArray);

		// Enabled at 12:00, no weekdays ticked, turnOn true, brightness 25. An RGB device gets
		// color mode with the HSV of white; other devices get white mode with the temperature, or
		// 50 when it is -1.
		Program program = new Program(true, new Hour(12, 0), new boolean[]{false,false,false,false,false,false,false}, true, isRgb ? Schedule.SCHEDULE_MODE_COLOR : Schedule.SCHEDULE_MODE_WHITE, ! isRgb ? temperature  != -1 ? temperature  : 50 : colorArray, 25);

		return program;
	}

	/**
	 * The start time is written zero-padded as "HH:mm", so hour 7 minute 5 gives "07:05". Unlike
	 * PresenceSimulator, the target state is always written, so scene must match mode.
	 */
	@Override
	public JSONObject encodeDescriptionAsJSON() {
		
		JSONObject jsonObject = new JSONObject();

		try{

			//start hour
			jsonObject.put("start", String.format("%02d", startTime.hourOfDay)+":"+String.format("%02d", startTime.minute));
			
			//start OnOff
			jsonObject.put("startOnOff", turnOn);
			
			//week days part
			jsonObject.put("weekDays", Schedule.getStringFromBooleans(daysOfWeek));

			//target state part
			jsonObject.put("targetState", getTargetState());

		}catch(JSONException ex){
			ex.printStackTrace();
		}

		return jsonObject;
	}

	public static Program getInstanceFromJSON(JSONObject jsonObject){
		Program program = null;
		
		String scheduleType = jsonObject.optString("type");

		if ("empty".equals(scheduleType)){
			return null;
		}

		boolean enabled = jsonObject.optBoolean("enabled");

		JSONObject data = jsonObject.optJSONObject("d");

		//start hour part
		String startTime = data.optString("start");
		int hour = 0;
		int minute = 0;
		// Parsing reads fixed positions, so "start" must be a two-digit hour, one separator and a
		// two-digit minute: "07:30" gives 7 and 30, while "7:30" throws. An empty or absent start
		// gives 00:00.
		if (! startTime.equals("")){
			String stringHour = startTime.substring(0,2);
			String stringminute = startTime.substring(3,5);
			
			hour = Integer.valueOf(stringHour);
			minute = Integer.valueOf(stringminute);
		}
		Hour startTimeAsHour = new Hour(hour,minute);

		//OnOff part
		boolean onOff = data.optBoolean("startOnOff");
		
		//weekDays part
		String weekDays = data.optString("weekDays");
		if (weekDays.equals("")){
			weekDays = "0000000";
		}
		boolean[] weekDaysBoolean = Schedule.getBooleansFromString(weekDays);

		//targetState part
		JSONObject targetState = data.optJSONObject("targetState");

		// The same defaults as PresenceSimulator apply when "targetState" is absent: white mode,
		// temperature 100, brightness 100.
		Object scene = 100;
		int mode = 0;
		int brightness = 100;

		if (targetState != null){
			mode = Schedule.getModeIdFromName(targetState.optString("mode"));

			Object [] parsedScene = getSceneFromJSON(targetState);
			brightness = (Integer) parsedScene[0];
			scene = parsedScene[1];
		}

		program = new Program(enabled, startTimeAsHour, weekDaysBoolean, onOff, mode, scene, brightness);

		return program;
	}

	@Override
	public Hour getStartTime() {
		return startTime;
	}

	@Override
	public void setStartTime(Hour startTime) {
		this.startTime = startTime;		
	}

	/**
	 * Returns null because a program has only a start; setEndTime likewise ignores its argument.
	 */
	@Override
	public Hour getEndTime() {
		return null;
	}

	@Override
	public void setEndTime(Hour endTime) {
		// nothing to do because this schedule is "start" without end		
	}

}
