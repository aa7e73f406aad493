/*
 * Models a schedule that switches a device during selected hours on selected weekdays and has a
 * randomising flag, and converts it to and from JSON. getInstanceFromJSON reads the "d" object
 * that encodeDescriptionAsJSON writes. Scene, mode and brightness live in Schedule and become a
 * target state through its getTargetState. Both deepClone and getTargetState cast the scene by
 * mode, so it must be an Integer for mode 0, a three-float HSV array for mode 1 and a Sequence for
 * mode 2.
 */
package com.melmelio.core.model.schedules;

import android.graphics.Color;

import com.melmelio.core.model.Sequence;

import org.json.JSONException;
import org.json.JSONObject;

public class PresenceSimulator extends Schedule {

	public static String GATEWARE_SCHEDULE_TYPE = "presence";



	//Schedule part
	public boolean[] schedule;
	public boolean randomSchedule;

	/**
	 * Complete constructor
	 * @param enabled
	 * @param schedule
	 * @param randomSchedule
	 * @param daysOfWeek
	 */
	public PresenceSimulator(boolean enabled, boolean[] schedule, boolean randomSchedule, boolean[] daysOfWeek, int scheduleMode, Object scene, int brightness) {
		super(enabled,daysOfWeek, scheduleMode, scene, brightness);
		this.schedule = schedule;
		this.randomSchedule = randomSchedule;
	}

	/**
	 * Partial constructor
	 * @param enabled
	 * @param schedule
	 * @param randomSchedule
	 * @param daysOfWeek
	 */
	public PresenceSimulator(boolean enabled, boolean[] schedule, boolean randomSchedule, boolean[] daysOfWeek){
		super(enabled, daysOfWeek);
		this.schedule = schedule;
		this.randomSchedule = randomSchedule;
		// Mode -1 marks a schedule without a scene: the partial Schedule constructor leaves scene
		// null, so encodeDescriptionAsJSON omits the target state.
		mode = -1;
	}

	/**
	 * Return a deep clone of this schedule
	 */
	public PresenceSimulator deepClone(){

		//days schedule
		boolean[] newSchedule = new boolean[] {false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false};
		
		// The copy takes exactly indices 0 to 23, so the schedule array needs at least 24 entries
		// (a longer one is cut to 24), and daysOfWeek below needs seven.
		newSchedule[0] = schedule[0];
		newSchedule[1] = schedule[1];
		newSchedule[2] = schedule[2];
		newSchedule[3] = schedule[3];
		newSchedule[4] = schedule[4];
		newSchedule[5] = schedule[5];
		newSchedule[6] = schedule[6];
		newSchedule[7] = schedule[7];
		newSchedule[8] = schedule[8];
		newSchedule[9] = schedule[9];
		newSchedule[10] = schedule[10];
		newSchedule[11] = schedule[11];
		newSchedule[12] = schedule[12];
		newSchedule[13] = schedule[13];
		newSchedule[14] = schedule[14];
		newSchedule[15] = schedule[15];
		newSchedule[16] = schedule[16];
		newSchedule[17] = schedule[17];
		newSchedule[18] = schedule[18];
		newSchedule[19] = schedule[19];
		newSchedule[20] = schedule[20];
		newSchedule[21] = schedule[21];
		newSchedule[22] = schedule[22];
		newSchedule[23] = schedule[23];

		//days of week
		boolean [] newDaysOfWeek = new boolean[] {daysOfWeek[0],daysOfWeek[1],daysOfWeek[2],daysOfWeek[3],daysOfWeek[4],daysOfWeek[5],daysOfWeek[6]};

		//scene (brightness + mixed)
		Object newScene = null;
		// Mode 0 shares the immutable Integer temperature; a mode outside 0 to 2, such as -1,
		// leaves the copy's scene null.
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

		// The complete constructor recomputes scheduleMode from mode, so a clone of a mode -1
		// instance gets SCHEDULE_MODE.WHITE while mode stays -1.
		PresenceSimulator newSchedule1 = new PresenceSimulator(this.enabled,newSchedule ,this.randomSchedule,newDaysOfWeek,mode, newScene, brightness);

		return newSchedule1;
	}

	public static PresenceSimulator getDefaultPresenceSimulator(boolean isRgb, int temperature){
		//init float array color
		float[] colorArray = new float[3];

		//init white color
		Color.colorToHSV(0xFFFFFFFF, colorArray);

		// Enabled, not random, no weekdays ticked, hour indices 6 to 10 and 18 to 22 set,
		// brightness 25. An RGB device gets color mode with the HSV of white; other devices get
		// white mode with the given temperature, or 50 when it is -1.
		PresenceSimulator presenceSimulator = new PresenceSimulator(true, new boolean[]{false,false,false,false,false,false,true,true,true,true,true,false,false,false,false,false,false,false,true,true,true,true,true,false}, false, new boolean[]{false,false,false,false,false,false,false}, isRgb ? Schedule.SCHEDULE_MODE_COLOR : Schedule.SCHEDULE_MODE_WHITE, ! isRgb ? temperature  != -1 ? temperature  : 50 : colorArray, 25);

		return presenceSimulator;
	}

	public static PresenceSimulator getDefaultPresenceSimulatorForPlug(){
		// Same hours, but disabled and built with the partial constructor, so it has no scene and
		// mode -1.
		PresenceSimulator presenceSimulator = new PresenceSimulator(false, new boolean[]{false,false,false,false,false,false,true,true,true,true,true,false,false,false,false,false,false,false,true,true,true,true,true,false}, false, new boolean[]{false,false,false,false,false,false,false});

		return presenceSimulator;
	}

	/**
	 * Writes only what getInstanceFromJSON expects under "d", leaving out type and enabled; with
	 * hour indices 6 to 10 set, "hours" is "000000111110000000000000". A JSONException is printed
	 * and the partly filled object is still returned.
	 */
	@Override
	public JSONObject encodeDescriptionAsJSON() {

		JSONObject jsonObject = new JSONObject();

		try{
			//hour part
			jsonObject.put("hours", Schedule.getStringFromBooleans(schedule));
			
			//random part
			jsonObject.put("random", randomSchedule);
			
			//week days part
			jsonObject.put("weekDays", Schedule.getStringFromBooleans(daysOfWeek));

			//target state part (only when a scene is set)
			if (scene != null)
				jsonObject.put("targetState", getTargetState());

		}catch(JSONException ex){
			ex.printStackTrace();
		}

		return jsonObject;
		
	}
	
	/**
	 * Never adds the target state, even when a scene is set.
	 */
	public JSONObject encodeDescriptionAsJSONWithoutScene() {

		JSONObject jsonObject = new JSONObject();

		try{
			//hour part
			jsonObject.put("hours", Schedule.getStringFromBooleans(schedule));
			
			//random part
			jsonObject.put("random", randomSchedule);
			
			//week days part
			jsonObject.put("weekDays", Schedule.getStringFromBooleans(daysOfWeek));

		}catch(JSONException ex){
			ex.printStackTrace();
		}

		return jsonObject;
		
	}

	public static PresenceSimulator getInstanceFromJSON(JSONObject jsonObject) {
		return getInstanceFromJSON(jsonObject, true);
	}

	public static PresenceSimulator getInstanceFromJSON(JSONObject jsonObject, boolean hasState){
		PresenceSimulator presenceSimulator = null;
		
		String scheduleType = jsonObject.optString("type");
		
		// A "type" of "empty" yields null instead of a schedule.
		if ("empty".equals(scheduleType)){
			return null;
		}

		boolean enabled = jsonObject.optBoolean("enabled");

		// The "d" object must be present, since its fields are read without a null check.
		JSONObject data = jsonObject.optJSONObject("d");

		//hour part
		String hours = data.optString("hours");
		boolean[] hoursBoolean;
		// An empty or absent "hours" gives 24 cleared hours; otherwise the array length equals the
		// string length, and deepClone needs at least 24.
		if (hours.equals("")){
			hoursBoolean = new boolean[24];
		}else{
			hoursBoolean = Schedule.getBooleansFromString(hours);
		}

		//random part
		boolean random = data.optBoolean("random");

		//weekDays part
		String weekDays = data.optString("weekDays");
		if (weekDays.equals("")){
			weekDays = "0000000";
		}
		boolean[] weekDaysBoolean = Schedule.getBooleansFromString(weekDays);

		if (hasState){
			//targetState part
			JSONObject targetState = data.optJSONObject("targetState");

			// These defaults apply when "targetState" is absent: white mode, scene Integer 100,
			// brightness 100. An unknown mode name also maps to 0.
			Object scene = 100;
			int mode = 0;
			int brightness = 100;
	
			if (targetState != null){
				mode = Schedule.getModeIdFromName(targetState.optString("mode"));
	
				Object [] parsedScene = getSceneFromJSON(targetState);
				// getSceneFromJSON returns brightness at index 0 and the mode's scene at index 1.
				// For example, {"mode":"color","dimmingSetting":40,"rgbValue":[255,0,0]} gives 40
				// and the HSV array of red.
				brightness = (Integer) parsedScene[0];
				scene = parsedScene[1];
			}
			
			presenceSimulator = new PresenceSimulator(enabled, hoursBoolean, random, weekDaysBoolean, mode, scene, brightness);
		} else {
			// The partial constructor gives mode -1 and a null scene, as the plug default does.
			presenceSimulator = new PresenceSimulator(enabled, hoursBoolean, random, weekDaysBoolean);
		}
		
		return presenceSimulator;
	}

}
