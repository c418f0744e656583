/*
 * Fills a survey from JSON: first its id, title and content, then a Question parsed from each
 * object in "questions". Missing fields become 0 or an empty string. parse returns the same
 * instance for chaining.
 */
package app.message.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Survey {
	public int id;

	public List<Question> questions;

	public String title;

	public String content;

	public Survey parse(JSONObject jsonSurvey) {
		id = jsonSurvey.optInt("id");
		title = jsonSurvey.optString("title");
		content = jsonSurvey.optString("content");
		try {
			JSONArray jsonQuestions = jsonSurvey.optJSONArray("questions");
			// When "questions" is missing, questions stays null for a new survey. Elements that
			// are not objects are dropped, so the list can be shorter than the array.
			if (jsonQuestions != null) {
				ArrayList<Question> questionsList = new ArrayList<>();
				for (int i = 0; i < jsonQuestions.length(); i++) {
					Question question = new Question();
					JSONObject jsonQuestion = jsonQuestions.optJSONObject(i);
					if (jsonQuestion != null) {
						question.parse(jsonQuestion);
						questionsList.add(question);
					}
				}
				questions = questionsList;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
}
