package com.telmevia.brochure.galapagos.jsapi;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.google.common.base.Strings;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/**
 * A base class for JavaScript API services.
 *
 */
public abstract class JsApiService {

	/**
	 * These are the message field names shared with the JavaScript side.
	 */
	protected static final String
		PATH_KEY = "path", //$NON-NLS-1$
		ACTION_KEY = "action", //$NON-NLS-1$
		DATA_KEY = "data", //$NON-NLS-1$
		STATE_KEY = "state", //$NON-NLS-1$
		UPDATE_KEY = "update", //$NON-NLS-1$
		METHOD_KEY = "method", //$NON-NLS-1$
		ADD_KEY = "add", //$NON-NLS-1$
		REMOVE_KEY = "remove"; //$NON-NLS-1$

	/** A flag indicating whether this JsonService is active or not. Services activate when the first mediator requests activation, and deactivate when the last mediator requests deactivation. */
	protected boolean _active = false;

	/** A set of mediators that use this service. */
	protected Set<JsApiMediator> _mediators = new CopyOnWriteArraySet<JsApiMediator>();

	/**
	 * Gets the name of this JsApiService.
	 * Note that this name must match the name in the Javascript.
	 * @return The name of this JsApiService as a String.
	 */
	abstract public String getName();

	/**
	 * Called when the JsApiService is activated by its first mediator.
	 * @return A JSONObject containing the API initialization data to be delivered to the JavaScript API.
	 *         NOTE: If this is null, nothing is sent to the JavaScript layer for this service.
	 */
	public JSONObject onActivate()
	{
		// Default implementation returns the default initialization data for the this service.
		return getInitJson();
	}

	/**
	 * Called when the last mediator using this JsApiService deactivates it.
	 */
	public void onDeactivate()
	{

	}

	/**
	 * Gets the initialization data for this JsApiService.
	 * This JSONObject will be sent to JavaScript when the service is activated.
	 * @return a JSONObject containing the API initialization data, or null if it could not be built.
	 */
	protected abstract JSONObject getInitJson();

	/**
	 * Method for use by JsApiMediator to indicate to this JsApiService that the provided mediator wishes to use this service.
	 * The mediator subscription is maintained in the activate method for the service.
	 * Calls onActivate if the service is not active; calls getInitJson if the service has already been activated.
	 * @param mediator The JsApiMediator that is requesting to use this JsApiService for maintaining communication with the JavaScript layer.
	 * @return A JSONObject. See documentation regarding the implementations of onActivate.
	 */
	public JSONObject activate(JsApiMediator mediator)
	{
		// Adds mediator to the set of mediators using this service.
		_mediators.add(mediator);

		// If the JsApiService has not been activated, the api is not active, so onActivate is called to initialize the service.
		// The return of onActivate is returned to the caller.
		if (!_active)
		{
			// The mediator is already in the set and _active is set before onActivate. This way,
			// updates sent from within onActivate pass the check in sendUpdate and reach this
			// mediator.
			_active = true;
			// Only the first activation of a cycle runs onActivate, and later mediators get
			// getInitJson. Per-activation setup therefore runs once per cycle.
			return onActivate();
		}

		// Otherwise, default initialization json data is returned.
		return getInitJson();
	}

	/**
	 * Method for use by JsApiMediator to indicate that the selected mediator will no longer be using this JsApiService.
	 * Removes the provided JsApiMediator from its internal set of mediators.
	 * Calls onDeactivate if there are no other mediators using this JsApiService.
	 * @param mediator The JsApiMediator that is requesting to end use of this JsApiService.
	 */
	public void deactivate(JsApiMediator mediator)
	{
		// Removes mediator from the set of mediators using this service.
		_mediators.remove(mediator);

		// If there are no other mediators using this service, the JsApiService can be deactivated.
		if (_mediators.isEmpty())
		{
			// The set holds each mediator once, so a mediator that activated twice is removed by a
			// single deactivate. Calling this with the set already empty runs onDeactivate again.
			_active = false;
			onDeactivate();
		}
	}

	/**
	 * Receives actions from JavaScript and performs the action.
	 * The action will be contained in a JsApiAction object.
	 * Potential actions:
	 *  - add
	 *  - call
	 * @param action A JsApiAction object containing the action message from JavaScript.
	 */
	public void processAction(JsApiAction action)
	{
		// action.action is never null because JsApiAction requires it, and names are matched
		// case-sensitively.
		if (action.action.equals(ADD_KEY))
		{
			add(action);
		}

		else if (action.action.equals("call"))
		{
			call(action);
		}

		else
		{
			DpsLog.w(DpsLogCategory.JS_BRIDGE, "Unknown JS action: %s", action.action); //$NON-NLS-1$
		}
	}

	/**
	 * Method for handling "add" actions from JavaScript.
	 * Does nothing by default; subclasses override it as needed.
	 * @param action The add action received from JavaScript delivered through a JsApiAction.
	 */
	protected void add(JsApiAction action)
	{

	}

	/**
	 * Method for handling "call" actions from JavaScript.
	 * Does nothing by default; subclasses override it as needed.
	 * @param action The call action received from JavaScript delivered through a JsApiAction.
	 */
	protected void call(JsApiAction action)
	{

	}

	/**
	 * Sends an update to JavaScript with the current service name as the base path.
	 * @param updateJson An JSONObject containing information to pass to the JavaScript API.
	 */
	protected void sendUpdate(JSONObject updateJson)
	{
		// A null subPath leaves the path as just the service name.
		sendUpdate(updateJson, null);
	}

	/**
	 * Sends an update to JavaScript with the current service name as the base path with a given subpath added.
	 * The sub-path (if not null or empty) will be appended to the base path with a "." separator.
	 * @param updateJson An JSONObject containing information to pass to the JavaScript API.
	 */
	protected void sendUpdate(JSONObject updateJson, String subPath)
	{
		// Attempts to send an update if the JsApiService is active.
		if (_active)
		{
			// For example, getName() "deviceService" with subPath "network" gives
			// "deviceService.network". While the service is inactive, updates are dropped
			// silently.
			String path = getName();
			if (!Strings.isNullOrEmpty(subPath)) {path += "." + subPath; }	// If a subPath is present, append it with a "." separator.

			// Sends the specified update to every mediator currently using this service.
			for (JsApiMediator mediator : _mediators)
			{
				// The copy-on-write set iterates over a snapshot, so mediators added or removed
				// during the loop do not disturb it.
				mediator.sendJsonUpdate(updateJson, path);
			}
		}
	}
}
