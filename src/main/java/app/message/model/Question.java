/*
 * Fills a question from a JSON object: first its id and content, then one Choice for each object
 * element of "choices". Missing fields become 0 or an empty string. parse returns the same
 * instance, so it can be chained after new Question().
 */
package app.message.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Question {
	public int id;

	public String content;

	public List<Choice> choices;

	public Question parse(JSONObject jsonQuestion) {
		id = jsonQuestion.optInt("id");
		content = jsonQuestion.optString("content");
		try {
			JSONArray jsonChoices = jsonQuestion.optJSONArray("choices");
			// When "choices" is absent or not an array, choices keeps its previous value, which is
			// null for a new question. Non-object elements are skipped, so [{"id":1,"text":"A"},
			// 5] gives one choice.
			if (jsonChoices != null) {
				ArrayList<Choice> choicesList = new ArrayList<>();
				for (int i = 0; i < jsonChoices.length(); i++) {
					Choice choice = new Choice();
					JSONObject jsonChoice = jsonChoices.optJSONObject(i);
					if (jsonChoice != null) {
						choice.optionId = jsonChoice.optInt("id");
						choice.optionText = jsonChoice.optString("text");
						choicesList.add(choice);
					}
				}
				choices = choicesList;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
}
