package gui.event;

import gui.model.UserInformation;

/**
 * Posted on the event bus when the user presses one of the window's buttons.
 */
public class ButtonControlEvent {
	/**
	 * The buttons of the window.
	 */
	public enum ButtonControl {
		VALIDATE, GENERATE, CANCEL
	}

	private final ButtonControl buttonControl;

	private final UserInformation userInformation;

	public ButtonControlEvent(ButtonControl buttonControl,
			UserInformation userInformation) {
		this.buttonControl = buttonControl;
		this.userInformation = userInformation;
	}

	/**
	 * @return The button that was pressed
	 */
	public ButtonControl getButtonControl() {
		return buttonControl;
	}

	/**
	 * @return What the user had entered when the button was pressed
	 */
	public UserInformation getUserInformation() {
		return userInformation;
	}
}
