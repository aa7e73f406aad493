/*
 * Models a hardware device that keeps references to two resource types as the parent class handles
 * its resources: a DIO-paired resource and a hardware-info resource. The firmware, manufacturer,
 * model and version getters each call checkResourceList before reading from the hardware-info
 * resource, and give an empty string while it is absent. getPairedDIO1IdArray reads from the
 * DIO-paired resource without calling checkResourceList and gives null when absent.
 */
package com.melmelio.gateware.resource.device;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.IGWResource;
import com.melmelio.gateware.resource.dio.DIOPairedResource;

import org.json.JSONArray;
import org.json.JSONObject;

public class GWHardwareDevice extends GWDevice implements IGWHardwareDevice, IDIOPairedDevice {

    private static final String TAG = "GWHardwareDevice";

    // Resources
    protected DIOPairedResource dioPairedResource;

    protected HardwareInfoResource hardwareInfoResource;



    public GWHardwareDevice(JSONObject jsonObject, IGWDevice parentGatewayDevice, GatewareManagerInterface gatewareManagerInterface)
    {
        // Passes a null link object, so a device built this way has no link JSON.
        this(jsonObject, null, parentGatewayDevice, gatewareManagerInterface);
    }

    public GWHardwareDevice(JSONObject jsonObject, JSONObject linkJsonObject, IGWDevice parentGatewayDevice, GatewareManagerInterface gatewareManagerInterface)
    {
        super(jsonObject, linkJsonObject, parentGatewayDevice, gatewareManagerInterface);
    }


    @Override
    public String getFirmwareVersion() {
        checkResourceList();
        // An empty string, not null, means no resource of type "oic.wk.p" has been handled yet.
        return (hardwareInfoResource != null) ? hardwareInfoResource.getFirmwareVersion() : "";
    }

    @Override
    public String getManufacturerName() {
        checkResourceList();
        return (hardwareInfoResource != null) ? hardwareInfoResource.getManufacturerName() : "";
    }

    @Override
    public String getModelName() {
        checkResourceList();
        return (hardwareInfoResource != null) ? hardwareInfoResource.getModelName() : "";
    }

    @Override
    public String getHwVersion() {
        checkResourceList();
        return (hardwareInfoResource != null) ? hardwareInfoResource.getHwVersion() : "";
    }

    @Override
    public String getFwDate() {
        checkResourceList();
        return (hardwareInfoResource != null) ? hardwareInfoResource.getFwDate() : "";
    }


    /**************************************************************************
     * Protected methods
     *************************************************************************/

    @Override
    protected void handleResource(IGWResource resource) {
        // The base handling runs first, so this override only adds field capture on top of it.
        super.handleResource(resource);

        String resourceType = resource.getResourceType();
        // The type string alone selects the field, and the cast assumes the matching class; a
        // later resource of the same type replaces the earlier reference, and other types leave
        // both fields untouched.
        if ("gw.r.dio1.paired".equals(resourceType)) {
            dioPairedResource = (DIOPairedResource) resource;
        } else if ("oic.wk.p".equals(resourceType)) {
            hardwareInfoResource = (HardwareInfoResource) resource;
        }
    }


    //-------------------
    // IDIOPairedDevice
    //-------------------
    @Override
    public JSONArray getPairedDIO1IdArray() {
        if( dioPairedResource != null ) {
            return dioPairedResource.getPairedDIO1IdArray();
        }

        // Null rather than an empty array when no "gw.r.dio1.paired" resource was handled.
        return null;
    }


}
