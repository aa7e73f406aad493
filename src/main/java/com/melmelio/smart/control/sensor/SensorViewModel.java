/*
 * Holds the latest PIR settings in a MutableLiveData exposed to callers only as read-only
 * LiveData; each activity-scoped instance is shared by the screen's activity and fragment.
 */
package com.melmelio.smart.control.sensor;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.melmelio.core.model.PIRConfig;

public class SensorViewModel extends ViewModel {

    private MutableLiveData<PIRConfig> pirConfigMutable;

    public SensorViewModel() {
        pirConfigMutable = new MutableLiveData<>();
    }

    public LiveData<PIRConfig> getPirConfigMutable() {
        return pirConfigMutable;
    }

    public void setPirConfigMutable(PIRConfig pirConfig) {
        // setValue must run on the main thread and notifies active observers at once.
        pirConfigMutable.setValue(pirConfig);
    }
}
