package com.melmelio.gateware.resource.schedule;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.Log;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the schedules resource and its properties.
 */
public class SchedulesResource extends GWResource
{
    private final static String TAG = "AGWSchedulesResource";
    int maxSchedule=5;
    JSONArray scheduleArray;
	/**
	 * Constructor for the Schedules resource.
	 * @param message JSONObject representing the resource
	 * @param parentDevice Parent device instance
	 * @param gatewareManager Gateware manager
	 */
    public SchedulesResource(JSONObject message, IGWDevice parentDevice, GatewareManagerInterface gatewareManager)
    {
        super(message, parentDevice, gatewareManager);
        
        // optInt gives 0 when "maxSchedules" is absent or not a number, replacing the field's
        // initial 5. optJSONArray leaves the array null when "schedules" is missing.
        maxSchedule = mMessage.optInt("maxSchedules");
        scheduleArray = mMessage.optJSONArray("schedules");
    }

	/**
	 * Return the schedules array object.
	 * @return The schedules array object if exist, null otherwise
	 */
    public JSONArray getSchedulesArray()
    {
    	return scheduleArray;
    }

	/**
	 * Called on resource update.
	 * @param message New JSONObject representing the resource
	 * @param oldMessage Old JSONObject representing the resource 
	 */
    @Override
    public void update(JSONObject message, JSONObject oldMessage)
    {
        super.update(message,oldMessage);
        // Re-read after super.update so both fields follow the new mMessage, with the same 0 and
        // null fallbacks as the constructor.
        maxSchedule = mMessage.optInt("maxSchedules");
        scheduleArray = mMessage.optJSONArray("schedules");
    }	
	
	/**
	 * Return a schedule.
	 * @param type Schedule type
	 * @return The schedule if exist, null otherwise
	 */
	public JSONObject getSchedule(String type) {
		JSONObject schedule = null;
		int id = getScheduleIdFromType(type);
		// Lookup is by array position, not by each entry's "id" field. An array shorter than the
		// mapped index logs and returns null. For example, "presence" maps to 3, so a 3-entry
		// array gives null.
		if(scheduleArray!=null && scheduleArray.length() > id) {
			try {
				schedule = (JSONObject) scheduleArray.getJSONObject(id);
			} catch (JSONException e) {
				Log.e(getClass().getName()," Error occured while accessing Schedule JSON array for type :"+type);
				e.printStackTrace();
			}
		} else {
			Log.e(getClass().getName()," Schedule not found for type :"+type);
		}
		return schedule;
	}

    /**
     * Unknown and null types map to 0, the same as "timer". Calling equals on the literal keeps a
     * null type from throwing.
     */
    private int getScheduleIdFromType(String type) {
		int id = 0;
		
		if("timer".equals(type)) {
			// default id for timer
			id = 0;
		} else if("nightlight".equals(type)) {
			// default id for nightlight
			id = 1;
		} else if("dawn".equals(type)) {
			// default id for dawn light
			id = 2;
		} else if("presence".equals(type)) {
			// default id for presence
			id = 3;
		} else if("program".equals(type)) {
			// default id for program
			id = 4;
		} else if("switchpresence".equals(type)) {
			// default id for switch presence
			id = 7;
		}

		return id;
	}
    
	/**
	 * Set a schedule.
	 * @param type Schedule type
	 * @param enabled Schedule status
	 * @param data schedule configurations
	 * @param listener GWListener instance to be notified
	 */
	public void setSchedule(String type, boolean enabled, JSONObject data, GWListener listener) {
        // Sends {"schedules":[{"id","type","enabled","d"}]} with one entry. A JSONException is
        // only printed, and sendPut still runs with whatever was built.
        JSONObject object = new JSONObject();

		try {
			JSONObject schedule = new JSONObject();
			schedule.put("id", getScheduleIdFromType(type));
			schedule.put("type", type);
			schedule.put("enabled", enabled);
			schedule.put("d",data);

			JSONArray scheduleArray = new JSONArray();
			scheduleArray.put(schedule);
			
			object.put("schedules",scheduleArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendPut(object.toString(), listener);
	}

	/**
	 * Set a plug schedule.
	 * @param id Schedule id
	 * @param enabled Schedule status
	 * @param data schedule configurations
	 * @param listener GWListener instance to be notified
	 */
	public void setPlugSchedule(String id, boolean enabled, JSONObject data, GWListener listener) {
        JSONObject object = new JSONObject();

		try {
			JSONObject schedule = new JSONObject();
			// The id goes in as the caller's string, unlike the numeric id in setSchedule. The
			// type is always "switchonoff".
			schedule.put("id", id);
			schedule.put("type", "switchonoff");
			schedule.put("enabled", enabled);
			schedule.put("d",data);

			JSONArray scheduleArray = new JSONArray();
			scheduleArray.put(schedule);
			
			object.put("schedules",scheduleArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendPut(object.toString(), listener);
	}

	/**
	 * Return the maximum of program supported by the schedule.
	 * @return The maximum of program supported by the schedule
	 */	
	public int getMaxSchedule() {
		// 0 when the last message had no numeric "maxSchedules".
		return maxSchedule;
	}

}
