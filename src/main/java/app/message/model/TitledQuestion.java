/*
 * Represents a Question that also reads "title". parse and parseTitled do the same work;
 * parseTitled only returns the narrower type, so callers need no cast.
 */
package app.message.model;

import org.json.JSONObject;

public class TitledQuestion extends Question {
	public String title;

	@Override
	public Question parse(JSONObject jsonQuestion) {
		title = jsonQuestion.optString("title");
		super.parse(jsonQuestion);
		return this;
	}

	public TitledQuestion parseTitled(JSONObject jsonQuestion) {
		title = jsonQuestion.optString("title");
		super.parse(jsonQuestion);
		return this;
	}
}
