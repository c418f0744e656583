/*
 * Holds the caller's score and answer counts for one exam part; the constructor swallows any
 * parsing exception, so a failure keeps the defaults of 0.0 and 0 for fields not yet set.
 */
package exam.model;

import app.model.BaseEntity;

import org.json.JSONObject;

public class ExamPartResult extends BaseEntity {

    public Double score = 0.0;
    public int correctAnswers;
    public int incorrectAnswers;

    @Override
    public void parseJson(JSONObject object) {
        super.parseJson(object);

        object.optInt("user_id");
        object.optInt("exam_part_id");
        // A present object without score sets it to NaN, replacing the 0.0 default.
        score = object.optDouble("score");
        correctAnswers = object.optInt("correct_answer");
        incorrectAnswers = object.optInt("uncorrect_answer");
        object.optInt("is_completed");
    }

    public ExamPartResult(JSONObject partResult) {
        try {
            parseJson(partResult);
        } catch (Exception ex) {
            // Do nothing.
        }
    }
}
