package app.message.model;

/**
 * One answer option, filled from "id" and "text" by Question.parse.
 */
public class Choice {
	public int optionId;

	public String optionText;
}
