/*
 * Declares the callbacks for pass, fail and fail-all responses with a value, plus disposing the
 * dialog.
 */
package veldavik;

public interface ManualResponseInterface {

	void handlePassResponse(String responseValue);
	void handleFailResponse(String responseValue);
	void handleFailAllResponse(String responseValue);
	void disposeManualTestDialog();
}
