/*
 * Extends an exam with a report's extra fields: the user it belongs to, text-report readiness, and
 * separate lists of test and text parts. The constructor runs Exam.fillFrom first, so the parts
 * from examparts are filled as well. Each part list is empty rather than null when its key is
 * missing.
 */
package exam.model;

import android.content.Context;

import app.util.AppUtils;
import app.profile.UserInfo;

import java.util.List;

import org.json.JSONObject;

public class ExamReport extends Exam {

    public UserInfo user;
    public String scalarData;
    public boolean hasTextParts;
    public boolean textReportReady;
    public String textReportReadyMessage;
    public List<ExamPart> testParts;
    public List<ExamPart> textParts;

    public ExamReport(Context context, JSONObject object) {
        super.fillFrom(context, object);
        this.user = new UserInfo(object.optJSONObject("user"));
        this.scalarData = AppUtils.optStringOrEmpty(object, "scalar_data");
        this.hasTextParts = object.optBoolean("have_text_exampart");
        this.textReportReady = object.optBoolean("all_examparts_text_report_ready");
        this.textReportReadyMessage = AppUtils.optStringOrEmpty(object, "all_examparts_text_report_ready_msg");
        this.testParts = ExamPart.parseList(context, object.optJSONArray("examparts_test"));
        this.textParts = ExamPart.parseList(context, object.optJSONArray("examparts_text"));
    }
}
