/*
 * Stand-in for the media measurement library (com.adobe.adms.mediameasurement), which no registry
 * serves: the callback an app registers to hear about media events.
 */
package com.adobe.adms.mediameasurement;

import com.adobe.adms.measurement.ADMS_Measurement;

public interface ADMS_MediaMeasurementDelegate {
	void ADMS_MediaMeasurementMonitor(ADMS_Measurement tracker, ADMS_MediaState state);
}
