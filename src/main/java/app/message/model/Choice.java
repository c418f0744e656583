package app.message.model;

/**
 * One answer option, filled from "id" and "text" by Question2.parse.
 */
public class Choice {
	public int optionId;

	public String optionText;
}
