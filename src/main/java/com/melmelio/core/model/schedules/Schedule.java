package com.melmelio.core.model.schedules;

import android.graphics.Color;

import com.melmelio.core.model.Sequence;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for all schedules. The scene type follows mode: an Integer temperature for 0, a float[3]
 * HSV for 1, a Sequence for 2.
 */
public abstract class Schedule {

	/**
	 * These ids equal SCHEDULE_MODE.modeCode. The int mode drives the scene switches; scheduleMode
	 * supplies the JSON name, so set both through setMode or the complete constructor.
	 */
	public static final int SCHEDULE_MODE_WHITE = 0, SCHEDULE_MODE_COLOR = 1, SCHEDULE_MODE_SEQUENCE = 2;

	public int mode;
	public SCHEDULE_MODE scheduleMode;

	public Object scene;

	/**
	 * Set the mode
	 * @param mode
	 */
	public void setMode(int mode){
		this.mode = mode;
		this.scheduleMode = getScheduleModeFromId(mode);
	}

	/**
	 * Brightness of the schedule (common part)
	 */
	public int brightness;

	/**
	 * On/Off status
	 */
	public boolean enabled;
	/**
	 * Days week planning
	 */
	public boolean[] daysOfWeek;

	/**
	 * Flag to know if something must be saved
	 */
	boolean hasChangeToSave = false;

	/**
	 * Partial constructor
	 * @param enabled
	 * @param daysOfWeek
	 */
	Schedule(boolean enabled, boolean[] daysOfWeek){
		// Leaves mode 0, scheduleMode null, scene null and brightness 0 unless a subclass sets
		// them.
		this.enabled = enabled;
		this.daysOfWeek = daysOfWeek;
	}

	/**
	 * Complete constructor
	 * @param enabled
	 * @param daysOfWeek
	 * @param scheduleMode
	 * @param scene
	 * @param brightness
	 */
	Schedule(boolean enabled, boolean[] daysOfWeek, int scheduleMode, Object scene, int brightness){
		this.enabled = enabled;
		this.daysOfWeek = daysOfWeek;
		this.mode = scheduleMode;
		this.scheduleMode = getScheduleModeFromId(mode);
		this.scene = scene;
		this.brightness = brightness;
	}

	/**
	 * Return an boolean array from a boolean as string. Each character represent an index in the array (1 -> true, anything else -> false)
	 * @param booleanAsString The boolean as string. Its length is the array length
	 * @return
	 */
	public static boolean[] getBooleansFromString(String booleanAsString){

		// Only '1' is true, e.g. "1010" gives {true,false,true,false}; an empty string gives an
		// empty array.
		boolean[] booleans = new boolean[booleanAsString.length()];

		for (int i = 0; i<booleanAsString.length(); i++){
			String character = booleanAsString.substring(i,i+1);

			if (character.equals("1"))
				booleans[i] = true;
			else
				booleans[i] = false;

		}

		return booleans;
	}

	/**
	 * Return a boolean as string from an array of boolean
	 * @param array The array of booleans
	 * @return
	 */
	public static String getStringFromBooleans(boolean[] array){

		// Inverse of getBooleansFromString, e.g. {true,false} gives "10".
		String booleanAsString = "";
		for (int i=0; i<array.length; i++){
			booleanAsString +=  (array[i] ? "1" : "0");
		}

		return booleanAsString;
	}

	/**
	 * Return the mode id from its name
	 * @param modeName
	 * @return
	 */
	public static int getModeIdFromName(String modeName){
		// Unknown or empty names fall back to 0 (white).
		int modeId = 0;

		if (modeName.equals("white"))
			modeId = 0;
		else if (modeName.equals("color"))
			modeId = 1;
		else if (modeName.equals("sequence"))
			modeId = 2;

		return modeId;
	}

	/**
	 * Parse a json description into the array [Integer brightness, Object scene]. The scene is an Integer temperature for white, an hsv array for color, a Sequence for sequence
	 * @param targetState
	 */
	public static Object[] getSceneFromJSON(JSONObject targetState) {
		Object[] result = new Object[2];

		Object scene = null;
		Integer brightness;

		//******************
		//common part
		//******************

		brightness = targetState.optInt("dimmingSetting");
		String mode = targetState.optString("mode");

		int modeId = Schedule.getModeIdFromName(mode);

		//scene part
		switch (modeId){

		case 0:
			//mode white

			scene = targetState.optInt("temperatureSetting");

			break;

		case 1:
			//mode rgb

			JSONArray rgbValue = targetState.optJSONArray("rgbValue");

			int red = 0;
			int green = 0;
			int blue = 0;
			// A missing rgbValue gives black. A short array keeps the channels read before the
			// exception, e.g. [255] gives red 255 with green and blue 0.
			if (rgbValue != null){
				try{
					red = rgbValue.getInt(0);
					green  = rgbValue.getInt(1);
					blue  = rgbValue.getInt(2);
				}catch(JSONException ex){
					ex.printStackTrace();
				}
			}
			float [] hsv = new float[3];
			// Stored as HSV so getTargetState can convert back, e.g. (255,0,0) gives hue 0,
			// saturation 1, value 1.
			Color.RGBToHSV(red, green, blue, hsv);
			scene = hsv;

			break;

		case 2:
			//mode sequence

			int id = targetState.optInt("id");

			// Maps id to preset as 1→1, 2→4, 3→2, 4→6, 5→3, 6→5; 0 and any other id give 12.
			// getTargetState inverts this, and preset 12 or any unlisted preset encodes as id 0.
			if (id ==1){
				scene = new Sequence(Sequence.COLOR_SEQUENCE_RED,1);
			}else if (id ==2){
				scene = new Sequence(Sequence.COLOR_SEQUENCE_YELLOW,4);
			}else if (id ==3){
				scene = new Sequence(Sequence.COLOR_SEQUENCE_GREEN,2);
			}else if (id ==4){
				scene = new Sequence(Sequence.COLOR_SEQUENCE_CYAN,6);
			}else if (id ==5){
				scene = new Sequence(Sequence.COLOR_SEQUENCE_BLUE,3);
			}else if (id ==6){
				scene = new Sequence(Sequence.COLOR_SEQUENCE_MAGENTA,5);
			}else if (id ==0){
				scene = new Sequence(Sequence.COLOR_SEQUENCE_ALL,12);
			}else{
				//default
				scene = new Sequence(Sequence.COLOR_SEQUENCE_ALL,12);
			}

			// Missing durations give 0.
			int colorDuration = targetState.optInt("colorDuration");
			int fadeDuration = targetState.optInt("transitionDuration");

			((Sequence)scene).fadeDuration = fadeDuration;
			((Sequence)scene).colorDuration = colorDuration;

			break;
		}

		result[0] = brightness;
		result[1]	= scene;

		return result;
	}

	/**
	 * Unknown ids, including -1, fall back to WHITE.
	 */
	public static SCHEDULE_MODE getScheduleModeFromId(int modeId){
		SCHEDULE_MODE result = SCHEDULE_MODE.WHITE;
		if (modeId == SCHEDULE_MODE.WHITE.modeCode){
			result = SCHEDULE_MODE.WHITE;
		}else if (modeId == SCHEDULE_MODE.COLOR.modeCode){
			result = SCHEDULE_MODE.COLOR;
		}else if (modeId == SCHEDULE_MODE.SEQUENCE.modeCode){
			result = SCHEDULE_MODE.SEQUENCE;
		}

		return result;
	}

	public JSONObject getTargetState() {

		JSONObject targetState = new JSONObject();

		try {
			// scheduleMode must be non-null here; a mode outside 0..2 writes only "mode".
			targetState.put("mode", scheduleMode.modelName);

			switch (mode){

			case 0:
				//mode white

				//brightness part
				targetState.put("dimmingSetting", brightness);
				
				//scene part
				targetState.put("temperatureSetting", ((Integer)scene).intValue());

				break;

			case 1:
				//mode rgb
				
				//brightness part
				targetState.put("dimmingSetting", brightness);

				JSONArray colors = new JSONArray();
				// HSVToColor returns an ARGB int, and the shifts take one byte per channel, e.g.
				// HSV (0,0,1) gives 0xFFFFFFFF, written as [255,255,255].
				final int hclr = Color.HSVToColor((float[]) scene);
				colors.put(0, (hclr >> 16) & 0xFF);  // red
				colors.put(1, (hclr >> 8) & 0xFF);  //Green
				colors.put(2, (hclr >> 0) & 0xFF); //Blue

				targetState.put("rgbValue", colors);

				break;

			case 2:
				//mode sequence

				//brightness part
				targetState.put("dimmingSetting", brightness);
				
				//scene part
				int preset = ((Sequence)scene).preset;
				int id = 0;
				if (preset==1){
					id = 1;
				}else if (preset==4){
					id = 2;
				}else if (preset==2){
					id = 3;
				}else if (preset==6){
					id = 4;
				}else if (preset==3){
					id = 5;
				}else if (preset==5){
					id = 6;
				}

				targetState.put("id", id);

				targetState.put("colorDuration", ((Sequence)scene).colorDuration);
				targetState.put("transitionDuration", ((Sequence)scene).fadeDuration);
				
				break;
			}

		}catch(JSONException ex){
			ex.printStackTrace();
		}

		return targetState;
	}

	/**
	 * Encode a schedule in a JSON
	 * @return JSON  representation of the schedule
	 */
	public abstract JSONObject encodeDescriptionAsJSON();


	/**
	 * Return the status of the flag
	 * @return
	 */
	public boolean hasChangeToSave() {
		// Nothing in this class sets the flag except setHasChangeToSave.
		return hasChangeToSave;
	}

	/**
	 * Set the flag value
	 * @param hasChangeToSave
	 */
	public void setHasChangeToSave(boolean hasChangeToSave) {
		this.hasChangeToSave = hasChangeToSave;
	}
	
	/**
	 * modeCode matches the SCHEDULE_MODE_* constants, and modelName matches the names
	 * getModeIdFromName accepts.
	 */
	public enum SCHEDULE_MODE{
		WHITE(0,"white"),COLOR(1,"color"), SEQUENCE(2,"sequence");
		
		SCHEDULE_MODE(int id, String name){
			this.modeCode = id;
			this.modelName = name;
		}
		
		int modeCode;
		String modelName;
	}

}
