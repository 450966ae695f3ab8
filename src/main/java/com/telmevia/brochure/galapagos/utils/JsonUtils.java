/*
 * Builds a JSONObject holding a single key and value.
 */
package com.telmevia.brochure.galapagos.utils;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class JsonUtils {

	@Inject
	public JsonUtils() {
	}

	@SuppressWarnings("WuThreadSafety")
	public JSONObject createJsonObject( String key, Object object ) {
		JSONObject jsonObject = new JSONObject();
		try {
			// A null value is stored as JSONObject.NULL, so the key is still present. If put
			// throws, the error is logged and the empty object is returned.
			if( object == null ) {
				jsonObject.put( key, JSONObject.NULL );
			}
			else {
				jsonObject.put( key, object );
			}
		}
		catch( JSONException e ) {
			DpsLog.e( DpsLogCategory.UTILS, e );
		}

		return jsonObject;
	}
}
