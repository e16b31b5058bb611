package nl.obbetix.model;

import org.json.JSONObject;

/**
 * This class is the data model for sending statistics events to the API.
 *
 */
public class UAStatisticsRequestModel {

	private JSONObject mParams;
	/**
	 * Stays false until setSuccess is called.
	 */
	private boolean mSuccess = false;

	/**
	 * This constructor stores the statistics request parameters.
	 *
	 * @param params Object with event parameters.
	 */
	public UAStatisticsRequestModel(JSONObject params) {
		// Kept by reference, so later changes the caller makes to this object show up in
		// getParams.
		mParams = params;
	}

	public JSONObject getParams() {
		return mParams;
	}

	public void setParams(JSONObject params) {
		mParams = params;
	}

	public void setSuccess(boolean mSuccess) {
		this.mSuccess = mSuccess;
	}

	public boolean getSuccess() {
		return this.mSuccess;
	}
}
