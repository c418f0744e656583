/*
 * Holds the caller's attempt at an exam: the score and the seconds left.
 */
package exam.model;

import app.model.BaseEntity;
import app.util.AppUtils;

import org.json.JSONObject;

public class UserExam extends BaseEntity {

    public Double score;
    public int remainingTime;

    @Override
    public void parseJson(JSONObject object) {
        super.parseJson(object);

        object.optInt("user_id");
        object.optInt("exam_id");
        AppUtils.optStringOrEmpty(object, "start_time");
        AppUtils.optStringOrEmpty(object, "end_time");
        AppUtils.optStringOrEmpty(object, "complete_time");
        object.optInt("complete_status");
        // Unlike ExamPartResult, an absent score reads as 0 here, not NaN.
        score = object.optDouble("score", 0);
        remainingTime = object.optInt("remaining_time_in_seconds");
    }

    /**
     * Exceptions are swallowed, so a parse that fails before the score is read leaves score null.
     */
    public UserExam(JSONObject userExam) {
        try {
            parseJson(userExam);
        } catch (Exception ex) {
            // Do nothing.
        }
    }

    public UserExam() { }
}
