/*
 * Links a transient error message to one view of an AuthenticationFragment. After any edit to that
 * view's text, it asks the fragment to clear the error, passing the view ID, itself and the
 * message it was built with.
 */
package com.telmevia.brochure.galapagos.auth;

import android.text.Editable;
import android.text.TextWatcher;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;

public class ErrorClearingTextWatcher implements TextWatcher {
	private String _errorText = null;
	private int _myViewId = -1;
	private AuthenticationFragment _authFragment = null;
	
	public ErrorClearingTextWatcher(AuthenticationFragment frag, int viewId, String msg) {
		_authFragment = frag;
		_myViewId = viewId;
		_errorText = msg;
		
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating TW for view ID [%d] with message [%s].", _myViewId, _errorText);
	}
	
	/**
	 * Runs after every text change, not just the first, so clearTransientError can be called again
	 * and again with the same arguments.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		_authFragment.clearTransientError(_myViewId, this, _errorText);
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Calling to remove TW for view ID [%d] with message [%s].", _myViewId, _errorText);
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		//Do nothing
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		//Do nothing
	}
	
	public String getErrorText() {
		return _errorText;
	}
}
