// Stand-in for the Google Play in-app billing helper's IabResult: a response code and message.
package com.zaltevel.activenotifications.billing;

public class IabResult {
	private final int mResponse;
	private final String mMessage;

	/**
	 * Message kept as given; the library appends the response code's description.
	 */
	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
