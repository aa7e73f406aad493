package com.melmelio.smart.control.ota;

/**
 * The kinds of firmware update that GenericOTAActivity runs, each by its own service: MESH by
 * MeshOTAService, ZIGBEE_MESH by ZigBeeMeshOTAService, NORDIC_DFU by DfuService and PLUG by
 * RevogiOTAService.
 */
public enum EOTAType {
    MESH,
    ZIGBEE_MESH,
    NORDIC_DFU,
    PLUG
}
