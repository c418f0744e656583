/*
 * Server stand-in, part of StubServer: the exam server (exams, their parts and questions, each
 * user's answers, time windows and remaining time, the report of a finished exam) and, on the main
 * server, the provider and tag lists of the filters, file uploads, question flags and attendance.
 *
 * Times in the seed are minutes from the start of this server (start_in_minutes,
 * report_in_minutes, started_minutes_ago); the app reads them as "yyyy-MM-dd HH:mm:ss".
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ExamApi {

    /** user_status: none, started, finished by the user, finished when the time ran out, registered. */
    static final int NONE = 0, STARTED = 1, FINISHED = 2, TIME_OVER = 3, REGISTERED = 4;

    static void register(StubServer server) {
        long base = System.currentTimeMillis();

        // Pages of exams, filtered by provider (i_user), tag (i_tags) and name (search); "0" is all.
        server.route(StubServer.EXAM, "GET", "v2/exams", request -> {
            JSONObject user = server.authUser(request);
            String provider = request.param("i_user"), tag = request.param("i_tags"), search = request.param("search");
            // the app sends the search text Uri-encoded inside the query
            search = search == null ? "" : URLDecoder.decode(search, StandardCharsets.UTF_8).toLowerCase();
            int page = request.intParam("page", 1), perPage = request.intParam("perpage", 24);
            JSONArray found = new JSONArray();
            JSONArray exams = data(server).getJSONArray("exams");
            for (int i = 0; i < exams.length(); i++) {
                JSONObject exam = exams.getJSONObject(i);
                if (isSet(provider) && !provider.equals(exam.getString("owner_id")))
                    continue;
                if (isSet(tag) && !exam.getJSONArray("tags").toString().matches(".*\\b" + tag + "\\b.*"))
                    continue;
                if (exam.getString("name").toLowerCase().contains(search))
                    found.put(examJson(server, base, exam, user));
            }
            JSONArray pageItems = new JSONArray();
            for (int i = (page - 1) * perPage; i < Math.min(found.length(), page * perPage); i++)
                pageItems.put(found.get(i));
            return ok("exams", pageItems);
        });

        // One exam as the user sees it, and whether the user may take it.
        server.route(StubServer.EXAM, "GET", "v1/exam", request -> {
            JSONObject user = server.requireUser(request);
            JSONObject exam = exam(server, request.intParam("id", 0));
            return ok("exam", examJson(server, base, exam, user),
                    "possession", StubServer.obj("status", owns(server, user, exam)));
        });

        // The questions of a part of a running exam, with the user's answers and flags.
        server.route(StubServer.EXAM, "GET", "v1/exampart", request -> {
            JSONObject user = server.requireUser(request);
            int partId = request.intParam("id", 0);
            JSONArray exams = data(server).getJSONArray("exams");
            for (int i = 0; i < exams.length(); i++) {
                JSONObject part = StubServer.findById(exams.getJSONObject(i).getJSONArray("examparts"), partId);
                if (part == null)
                    continue;
                JSONObject userExam = running(server, base, user, exams.getJSONObject(i));
                JSONArray questions = new JSONArray();
                for (JSONObject item : items(part.getJSONArray("questions"))) {
                    JSONObject question = new JSONObject(item.toString());
                    question.remove("correct");
                    JSONObject answer = userExam.getJSONObject("answers").optJSONObject(question.getString("id"));
                    question.put("exam_part_id", partId);
                    for (JSONObject option : items(question.optJSONArray("answers") == null ? new JSONArray() : question.getJSONArray("answers")))
                        option.put("question_id", question.getInt("id"));
                    question.put("user_answer_id", answer == null ? 0 : answer.optInt("answer_id"));
                    question.put("user_answer_text", answer == null ? "" : answer.optString("text"));
                    question.put("user_answer_file", answer == null ? "" : answer.optString("file"));
                    question.put("user_flags", flagsOf(server, user, question.getInt("id")));
                    questions.put(question);
                }
                return ok("questions", questions);
            }
            throw new StubServer.HttpError(404, "no such part");
        });

        // Starts the user's exam, or resumes it: the time left counts from the first start.
        server.route(StubServer.EXAM, "POST", "v1/exam/start", request -> {
            JSONObject user = server.requireUser(request);
            JSONObject exam = exam(server, request.intParam("id", 0));
            JSONObject userExam = userExam(server, base, user, exam);
            int status = userExam == null ? NONE : userExam.getInt("status");
            if (!owns(server, user, exam) || status == FINISHED || status == TIME_OVER)
                throw new StubServer.HttpError(403, "the exam cannot be started");
            if (exam.getInt("type") == 2 && status != STARTED && (status != REGISTERED || !canStart(base, exam)))
                throw new StubServer.HttpError(403, "not in the exam's time window");
            if (status != STARTED) {
                userExam = saveUserExam(server, user, exam, STARTED);
                userExam.put("start", System.currentTimeMillis());
            }
            return ok("user_exam", userExamJson(exam, userExam));
        });

        // Registers the user for a scheduled exam before its start time.
        server.route(StubServer.EXAM, "POST", "v1/exam/register", request -> {
            JSONObject user = server.requireUser(request);
            JSONObject exam = exam(server, request.intParam("id", 0));
            if (exam.getInt("type") != 2 || !owns(server, user, exam) || userExam(server, base, user, exam) != null
                    || System.currentTimeMillis() >= startTime(base, exam))
                throw new StubServer.HttpError(403, "registration is closed");
            return ok("user_exam", userExamJson(exam, saveUserExam(server, user, exam, REGISTERED)));
        });

        // Stores the answers sent: questions[<id>] is an answer id or ":TEXT:" and the written
        // answer, questions_file[<id>] the address of an uploaded file.
        server.route(StubServer.EXAM, "POST", "v1/exam/answer", request -> {
            JSONObject user = server.requireUser(request);
            JSONObject exam = exam(server, request.intParam("exam_id", 0));
            JSONObject answers = running(server, base, user, exam).getJSONObject("answers");
            JSONObject last = null;
            for (String key : request.form.keySet()) {
                if (!key.startsWith("questions[") && !key.startsWith("questions_file["))
                    continue;
                String questionId = key.substring(key.indexOf('[') + 1, key.length() - 1);
                if (question(exam, Integer.parseInt(questionId)) == null)
                    throw new StubServer.HttpError(422, "no such question");
                JSONObject answer = answers.optJSONObject(questionId);
                if (answer == null)
                    answers.put(questionId, answer = new JSONObject());
                String value = request.form.get(key);
                if (key.startsWith("questions_file["))
                    answer.put("file", value);
                else if (value.startsWith(":TEXT:"))
                    answer.put("text", value.substring(6));
                else
                    answer.put("answer_id", Integer.parseInt(value));
                last = StubServer.obj("question_id", Integer.parseInt(questionId), "answer_id", answer.optInt("answer_id"));
            }
            if (last == null)
                throw new StubServer.HttpError(422, "no answer");
            return ok("user_answer", last);
        });

        // Finishes the running exam; one whose time ran out is finished already.
        server.route(StubServer.EXAM, "POST", "v1/exam/finish", request -> {
            JSONObject user = server.requireUser(request);
            JSONObject exam = exam(server, request.intParam("id", 0));
            JSONObject userExam = userExam(server, base, user, exam);
            if (userExam == null || userExam.getInt("status") != TIME_OVER)
                running(server, base, user, exam).put("status", FINISHED);
            return ok("msg", "");
        });

        // The report of a finished exam, once its report time has come.
        server.route(StubServer.EXAM, "GET", "v2/exam/report", request -> {
            JSONObject user = server.requireUser(request);
            JSONObject exam = exam(server, request.intParam("id", 0));
            JSONObject userExam = userExam(server, base, user, exam);
            if (userExam == null || userExam.getInt("status") != FINISHED && userExam.getInt("status") != TIME_OVER)
                throw new StubServer.HttpError(403, "the exam is not finished");
            if (System.currentTimeMillis() < minutes(base, exam, "report_in_minutes"))
                throw new StubServer.HttpError(403, "the report is not ready");
            JSONObject report = examJson(server, base, exam, user);
            report.put("user", report.get("owner"));
            // a link that needs no login: its key stands for the user's exam
            if (!userExam.has("report_key"))
                userExam.put("report_key", java.util.UUID.randomUUID().toString());
            report.put("scalar_data", server.baseUrl() + StubServer.EXAM + "/v1/exam/reportfile?key=" + userExam.getString("report_key"));
            JSONArray test = new JSONArray(), text = new JSONArray();
            for (JSONObject part : items(report.getJSONArray("examparts")))
                (part.getInt("type") == 2 ? text : test).put(part);
            report.put("examparts_test", test);
            report.put("examparts_text", text);
            // written answers are graded by the provider: the stand-in holds no grades
            report.put("have_text_exampart", text.length() > 0);
            report.put("all_examparts_text_report_ready", text.length() == 0);
            report.put("all_examparts_text_report_ready_msg", text.length() == 0 ? "" : "The written parts are not graded yet.");
            return ok("report", report, "user", CoreApi.userJson(user));
        });

        // The report of the report link as a PDF document.
        server.route(StubServer.EXAM, "GET", "v1/exam/reportfile", request -> {
            for (JSONObject userExam : items(data(server).getJSONArray("user_exams"))) {
                if (!userExam.optString("report_key").equals(request.param("key")))
                    continue;
                JSONObject exam = exam(server, userExam.getInt("exam_id"));
                return new StubServer.Response(200, "application/pdf",
                        pdf(exam.getString("name") + ": " + score(exam, userExam, null)));
            }
            throw new StubServer.HttpError(404, "no such report");
        });

        // Main server: the users of a type (the exam and online-class providers of the filters)
        // and the tags of a type, of one user when user_id is given.
        server.route(StubServer.MAIN, "GET", "v1/users", request -> {
            JSONArray users = new JSONArray();
            List<JSONObject> all = items(data(server).getJSONArray("providers"));
            all.addAll(items(server.data("panel").getJSONArray("providers")));
            for (JSONObject user : all)
                if (user.getString("type").equals(request.param("type")))
                    users.put(user);
            return ok("users", users);
        });
        // One tag table for the main server: the store's tags (market.json, when that part is
        // there) and exam.json's tags, of the exams and of the online classes and classrooms, with
        // their images as full addresses.
        server.route(StubServer.MAIN, "GET", "v1/tags", request -> {
            List<JSONObject> all = items(data(server).getJSONArray("tags"));
            if (new java.io.File(StubServer.dataDir, "market.json").exists())
                all.addAll(items(server.data("market").getJSONArray("tags")));
            JSONArray tags = new JSONArray();
            for (JSONObject tag : all) {
                String image = tag.optString("image");
                if (String.valueOf(tag.get("type")).equals(request.param("type"))
                        && (!isSet(request.param("user_id")) || String.valueOf(tag.optInt("user_id")).equals(request.param("user_id"))))
                    tags.put(new JSONObject(tag.toString()).put("image", image.isEmpty() || image.contains(":")
                            ? image : server.baseUrl() + StubServer.MAIN + "/" + image));
            }
            return ok("tags", tags);
        });

        // Keeps an uploaded file; payload comes back so the app knows what it was for.
        server.route(StubServer.MAIN, "POST", "v1/uploadfile", request -> {
            JSONObject user = server.requireUser(request);
            byte[] file = request.files.get("file");
            if (file == null)
                throw new StubServer.HttpError(422, "no file");
            JSONArray uploads = data(server).getJSONArray("uploads");
            String address = server.baseUrl() + "uploads/" + (uploads.length() + 1);
            uploads.put(StubServer.obj("user_id", user.getInt("id"), "payload", request.param("payload"),
                    "size", file.length, "file_address", address));
            return ok("payload", request.param("payload"), "file_address", address);
        });

        // A user's flag on something: flag_type 1 is a question (reference), flag_id the reason.
        server.route(StubServer.MAIN, "POST", "v1/userflag", request -> {
            JSONObject user = server.requireUser(request);
            data(server).getJSONArray("flags").put(StubServer.obj("user_id", user.getInt("id"),
                    "flag_type", request.intParam("flag_type", 0), "reference", request.intParam("reference", 0),
                    "flag_id", request.intParam("flag_id", 0)));
            return ok("msg", "");
        });

        // The arrival (start_time) or departure (end_time) time a user reports.
        server.route(StubServer.MAIN, "POST", "v1/attend/submit", request -> {
            JSONObject user = server.requireUser(request);
            String start = request.param("start_time"), end = request.param("end_time");
            if (!isSet(start) && !isSet(end) || isSet(start) && !start.matches("\\d\\d:\\d\\d")
                    || isSet(end) && !end.matches("\\d\\d:\\d\\d"))
                throw new StubServer.HttpError(422, "a time as HH:mm is needed");
            JSONObject attendance = StubServer.obj("user_id", user.getInt("id"));
            if (isSet(start))
                attendance.put("start_time", start);
            if (isSet(end))
                attendance.put("end_time", end);
            data(server).getJSONArray("attendances").put(attendance);
            return ok("msg", "");
        });
    }

    static List<JSONObject> items(JSONArray array) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            items.add(array.optJSONObject(i));
        return items;
    }

    static JSONObject data(StubServer server) throws JSONException {
        return server.data("exam");
    }

    static StubServer.Response ok(Object... pairs) throws JSONException {
        JSONObject json = StubServer.obj(pairs);
        json.put("status", true);
        return StubServer.Response.ok(json);
    }

    static boolean isSet(String value) {
        return value != null && !value.isEmpty() && !value.equals("0");
    }

    static JSONObject exam(StubServer server, int id) throws JSONException {
        JSONObject exam = StubServer.findById(data(server).getJSONArray("exams"), id);
        if (exam == null)
            throw new StubServer.HttpError(404, "no such exam");
        return exam;
    }

    static JSONObject question(JSONObject exam, int id) throws JSONException {
        for (JSONObject part : items(exam.getJSONArray("examparts"))) {
            JSONObject question = StubServer.findById(part.getJSONArray("questions"), id);
            if (question != null)
                return question;
        }
        return null;
    }

    static boolean owns(StubServer server, JSONObject user, JSONObject exam) throws JSONException {
        if (exam.getInt("price") == 0)
            return true;
        for (JSONObject purchase : items(data(server).getJSONArray("purchases")))
            if (purchase.getInt("user_id") == user.getInt("id")
                    && purchase.getInt("exam_id") == exam.getInt("id"))
                return true;
        return false;
    }

    static long minutes(long base, JSONObject exam, String key) throws JSONException {
        return base + exam.optLong(key) * 60_000;
    }

    static long startTime(long base, JSONObject exam) throws JSONException {
        return minutes(base, exam, "start_in_minutes");
    }

    /** A scheduled exam may be started from its start time for start_window_minutes. */
    static boolean canStart(long base, JSONObject exam) throws JSONException {
        long now = System.currentTimeMillis(), start = startTime(base, exam);
        return now >= start && now < start + exam.optLong("start_window_minutes") * 60_000;
    }

    /**
     * The user's exam, or null; a started one whose time is over is finished here (status 3).
     */
    static JSONObject userExam(StubServer server, long base, JSONObject user, JSONObject exam) throws JSONException {
        if (user == null)
            return null;
        for (JSONObject item : items(data(server).getJSONArray("user_exams"))) {
            JSONObject userExam = item;
            if (userExam.getInt("user_id") != user.getInt("id") || userExam.getInt("exam_id") != exam.getInt("id"))
                continue;
            if (!userExam.has("start") && userExam.has("started_minutes_ago"))
                userExam.put("start", base - userExam.getLong("started_minutes_ago") * 60_000);
            if (!userExam.has("answers"))
                userExam.put("answers", new JSONObject());
            if (userExam.getInt("status") == STARTED && remainingSeconds(exam, userExam) <= 0)
                userExam.put("status", TIME_OVER);
            return userExam;
        }
        return null;
    }

    /** The user's exam that is running now; 403 when it is not started or its time is over. */
    static JSONObject running(StubServer server, long base, JSONObject user, JSONObject exam) throws JSONException {
        JSONObject userExam = userExam(server, base, user, exam);
        if (userExam == null || userExam.getInt("status") != STARTED)
            throw new StubServer.HttpError(403, "the exam is not running");
        return userExam;
    }

    static JSONObject saveUserExam(StubServer server, JSONObject user, JSONObject exam, int status) throws JSONException {
        JSONArray userExams = data(server).getJSONArray("user_exams");
        for (JSONObject item : items(userExams))
            if (item.getInt("user_id") == user.getInt("id") && item.getInt("exam_id") == exam.getInt("id"))
                return item.put("status", status);
        JSONObject userExam = StubServer.obj("user_id", user.getInt("id"), "exam_id", exam.getInt("id"),
                "status", status, "answers", new JSONObject());
        userExams.put(userExam);
        return userExam;
    }

    static long remainingSeconds(JSONObject exam, JSONObject userExam) throws JSONException {
        if (!userExam.has("start"))
            return 0;
        long end = userExam.getLong("start") + exam.getInt("duration") * 60_000L;
        return Math.max(0, (end - System.currentTimeMillis()) / 1000);
    }

    static JSONObject userExamJson(JSONObject exam, JSONObject userExam) throws JSONException {
        int status = userExam.getInt("status");
        return StubServer.obj("exam_id", exam.getInt("id"), "user_id", userExam.getInt("user_id"),
                "complete_status", status == FINISHED || status == TIME_OVER ? 1 : 0,
                "remaining_time_in_seconds", status == STARTED ? remainingSeconds(exam, userExam) : 0,
                "score", status == FINISHED || status == TIME_OVER ? score(exam, userExam, null) : 0);
    }

    /** The user's flags of a question by flag type: {"1": reason}. */
    static JSONObject flagsOf(StubServer server, JSONObject user, int questionId) throws JSONException {
        JSONObject flags = new JSONObject();
        for (JSONObject item : items(data(server).getJSONArray("flags"))) {
            JSONObject flag = item;
            if (flag.getInt("user_id") == user.getInt("id") && flag.getInt("flag_type") == 1 && flag.getInt("reference") == questionId)
                flags.put("1", flag.getInt("flag_id"));
        }
        return flags;
    }

    /**
     * The score of the multiple-choice parts: a question's score for a correct answer, nothing for
     * none, and a third of it taken off for a wrong one when the exam has negative marking. With a
     * part given, fills its user_exam_part (score, correct_answer, uncorrect_answer) instead.
     */
    static double score(JSONObject exam, JSONObject userExam, JSONObject partJson) throws JSONException {
        double total = 0;
        for (JSONObject item : items(exam.getJSONArray("examparts"))) {
            JSONObject part = item;
            if (part.getInt("type") != 1 || partJson != null && part.getInt("id") != partJson.getInt("id"))
                continue;
            double score = 0;
            int correct = 0, incorrect = 0;
            for (JSONObject q : items(part.getJSONArray("questions"))) {
                JSONObject question = q;
                JSONObject answer = userExam.getJSONObject("answers").optJSONObject(question.getString("id"));
                int answerId = answer == null ? 0 : answer.optInt("answer_id");
                if (answerId == 0)
                    continue;
                if (answerId == question.getInt("correct")) {
                    correct++;
                    score += question.getDouble("score");
                } else {
                    incorrect++;
                    if (exam.getInt("negative_score") == 1)
                        score -= question.getDouble("score") / 3;
                }
            }
            if (partJson != null)
                partJson.put("user_exam_part", StubServer.obj("exam_part_id", part.getInt("id"),
                        "score", score, "correct_answer", correct, "uncorrect_answer", incorrect, "is_completed", 1));
            total += score;
        }
        return total;
    }

    /** An exam as the API shows it to the user (or to no one). */
    static JSONObject examJson(StubServer server, long base, JSONObject exam, JSONObject user) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        JSONObject userExam = userExam(server, base, user, exam);
        JSONObject json = new JSONObject();
        for (String key : new String[]{"id", "name", "description", "duration", "pass_score_number",
                "negative_score", "type", "questions_view_type", "price", "data"})
            json.put(key, exam.opt(key));
        json.put("user_id", exam.getInt("owner_id"));
        json.put("owner", StubServer.findById(data(server).getJSONArray("providers"), exam.getInt("owner_id")));
        json.put("start_time", format.format(new Date(startTime(base, exam))));
        json.put("report_time", format.format(new Date(minutes(base, exam, "report_in_minutes"))));
        json.put("current_time", format.format(new Date()));
        json.put("can_start_exam_time", canStart(base, exam));
        json.put("user_status", userExam == null ? NONE : userExam.getInt("status"));
        if (userExam != null)
            json.put("user_exam", userExamJson(exam, userExam));
        JSONArray parts = new JSONArray();
        double totalScore = 0;
        for (JSONObject item : items(exam.getJSONArray("examparts"))) {
            JSONObject part = item;
            JSONObject partJson = StubServer.obj("id", part.getInt("id"), "name", part.getString("name"),
                    "type", part.getInt("type"), "ratio", part.getDouble("ratio"), "exam_id", exam.getInt("id"),
                    "questions_count", part.getJSONArray("questions").length());
            int answered = 0;
            for (JSONObject q : items(part.getJSONArray("questions"))) {
                totalScore += q.getDouble("score");
                JSONObject answer = userExam == null ? null
                        : userExam.getJSONObject("answers").optJSONObject(q.getString("id"));
                if (answer != null && (answer.optInt("answer_id") != 0 || !answer.optString("text").isEmpty()
                        || !answer.optString("file").isEmpty()))
                    answered++;
            }
            partJson.put("user_answers_count", answered);
            if (userExam != null && userExam.getInt("status") != STARTED && userExam.getInt("status") != REGISTERED)
                score(exam, userExam, partJson);
            parts.put(partJson);
        }
        json.put("total_score", (int) Math.round(totalScore));
        json.put("examparts", parts);
        return json;
    }

    /** A one-page PDF that shows one line of text. */
    static byte[] pdf(String line) {
        String stream = "BT /F1 18 Tf 40 780 Td (" + line.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets)
            pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
