/*
 * Builds exam parts from a JSON array and skips entries that are not objects. Each part gets
 * BaseEntity's common fields, its counts and ratio, and an ExamPartResult for the caller's
 * progress. A null array gives an empty list, never null.
 */
package exam.model;

import android.content.Context;

import com.welmenex.amoozaa.R;
import com.welmenex.exam.models.Question;

import app.model.BaseEntity;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExamPart extends BaseEntity {

    public String title;
    public int type;
    public int questionsCount;
    public int userAnswersCount;
    public double ratio;
    public ExamPartResult userExamPart;

    public static List<ExamPart> parseList(Context context, JSONArray jsonArray) {
        ArrayList<ExamPart> result = new ArrayList<>();

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                ExamPart part = new ExamPart();

                JSONObject object = jsonArray.optJSONObject(i);
                if (object != null) {
                    part.parseJson(object);
                    // Unnamed parts get a numbered title from a string resource. i + 1 makes it
                    // 1-based, so the third entry is titled with 3, and skipped entries still use
                    // up a number.
                    part.title = AppUtils.getStringOrDefault(object, "name", context.getString(R.string.exam_numbered_part, i + 1));
                    part.ratio = object.optDouble("ratio");
                    // type defaults to 1 when absent and is also used when reading the part's
                    // questions.
                    part.type = object.optInt("type", 1);
                    object.optInt("exam_id");
                    object.optInt("sort_no");
                    part.questionsCount = object.optInt("questions_count");
                    object.optInt("user_status");
                    part.userAnswersCount = object.optInt("user_answers_count");
                    Question.fromJsonArray(context, object.optJSONArray("questions"), part.type);

                    part.userExamPart = new ExamPartResult(object.optJSONObject("user_exam_part"));

                    result.add(part);
                }
            }
        }

        return result;
    }
}
