/*
 * Keeps plug schedules keyed by program number and counts them; adding a program already present
 * replaces its schedule, so programCount gives distinct programs.
 */
package com.melmelio.core.model;

import com.melmelio.core.model.schedules.PlugSchedule;

import java.util.HashMap;

public class MeshScheduleSet {
    HashMap<Integer, PlugSchedule> scheduleMap;

    public MeshScheduleSet(){
        scheduleMap = new HashMap<>();
    }

    public void addSchedule(int program, PlugSchedule plugSchedule){
        scheduleMap.put(program, plugSchedule);
    }

    public int activeProgramCount(){
        int activeCount = 0;
        for(PlugSchedule plugSchedule : scheduleMap.values()){
            // A null schedule stored through addSchedule throws here.
            if(plugSchedule.enabled){
                activeCount++;
            }
        }
        return activeCount;
    }

    public int programCount(){
        return scheduleMap.size();
    }
}
