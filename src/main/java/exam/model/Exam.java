/*
 * Models an exam read from JSON, including the caller's own attempt, its parts and its owner.
 * fillFrom first lets BaseEntity read the common fields and then copies the exam's own keys. It
 * builds UserExam, ExamPart and UserInfo children from nested objects and arrays. Absent keys give
 * 0, false or empty values rather than failing. parseDate reads timestamps in yyyy-MM-dd HH:mm:ss
 * form.
 */
package exam.model;

import android.content.Context;

import com.welmenex.amoozaa.R;

import app.model.BaseEntity;
import app.util.AppUtils;
import app.profile.UserInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class Exam extends BaseEntity {

    /**
     * Indexed by userStatus, so values 0 to 4 are valid, and statuses 2 and 3 share the finished
     * label.
     */
    public static final int[] examStatusLabels = new int[] {
            R.string.exam_status_empty,
            R.string.exam_status_user_started,
            R.string.exam_status_user_finished,
            R.string.exam_status_user_finished,
            R.string.exam_status_user_registered
    };

    public String title;
    public String description;
    public int durationMinutes;
    public int totalScore;
    public boolean negativeScore;
    public int userStatus;
    public JSONObject data;
    public int type;
    public int questionsViewType;
    public boolean unusedFlag;
    public double passScoreNumber;
    public int price;
    public String startTime;
    public String reportTime;
    public String currentTime;
    public boolean canStartExamTime;
    public UserInfo owner;
    public UserExam userExam;
    public List<ExamPart> parts;

    /**
     * A string that fails to parse yields the current time instead of an exception, and Locale.US
     * keeps digit parsing the same on every device locale.
     */
    public static java.util.Date parseDate(String dateString) {
        DateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            return local.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            return new java.util.Date();
        }
    }

    public void fillFrom(Context context, JSONObject object) {
        super.parseJson(object);

        this.title = AppUtils.optStringOrEmpty(object, "name");
        this.description = AppUtils.optStringOrEmpty(object, "description");
        this.durationMinutes = object.optInt("duration");
        this.totalScore = object.optInt("total_score");
        object.optInt("pass_score");
        // negative_score arrives as a number, so only 1 turns it on, while 0, 2 or a missing key
        // give false.
        this.negativeScore = object.optInt("negative_score") == 1;
        object.optInt("status");
        this.data = object.optJSONObject("data");
        object.optInt("user_id");
        this.type = object.optInt("type");
        this.questionsViewType = object.optInt("questions_view_type");
        object.optInt("started");
        // optDouble yields NaN, not 0, when pass_score_number is missing.
        this.passScoreNumber = object.optDouble("pass_score_number");
        this.price = object.optInt("price");
        object.optInt("sales");
        this.userStatus = object.optInt("user_status");
        this.startTime = object.optString("start_time");
        this.reportTime = AppUtils.optStringOrEmpty(object, "report_time");
        this.currentTime = AppUtils.optStringOrEmpty(object, "current_time");
        this.canStartExamTime = object.optBoolean("can_start_exam_time");

        this.userExam = new UserExam(object.optJSONObject("user_exam"));
        this.parts = ExamPart.parseList(context, object.optJSONArray("examparts"));
        this.owner = new UserInfo(object.optJSONObject("owner"));
    }

    public boolean isTypeTwo() {
        return type == 2;
    }
}
