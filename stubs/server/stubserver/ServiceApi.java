/*
 * Server stand-in, part of StubServer: the message server (MessageRequestTask). It keeps the
 * messages with their surveys and competitions, hands each installation the messages it has not
 * had yet, and records opens, link opens and answers.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

public class ServiceApi {

    static void register(StubServer server) {
        // The messages this installation has not had yet, oldest first, with the images on this
        // server; they count as delivered from now on.
        server.route(StubServer.SERVICE, "POST", "message/get", request -> {
            JSONObject service = server.data("service");
            String installation = required(request, "installation_id");
            JSONObject deliveries = service.getJSONObject("deliveries");
            if (!deliveries.has(installation))
                deliveries.put(installation, new JSONObject());
            JSONObject delivered = deliveries.getJSONObject(installation);
            JSONArray messages = service.getJSONArray("messages"), fresh = new JSONArray();
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = new JSONObject(messages.getJSONObject(i).toString());
                if (delivered.has(message.getString("id")))
                    continue;
                delivered.put(message.getString("id"), true);
                for (String key : new String[]{"thumb", "image"})
                    message.put(key, server.baseUrl() + StubServer.SERVICE + "/" + message.getString(key));
                fresh.put(message);
            }
            return StubServer.Response.ok(StubServer.obj("status", true, "messages", fresh));
        });

        // Opens of a message and of its link.
        server.route(StubServer.SERVICE, "POST", "message/message-open", request -> record(server, request, "opens"));
        server.route(StubServer.SERVICE, "POST", "message/link-open", request -> record(server, request, "link_opens"));

        // A survey answer: {message_id, survey_id, choice_id}, one of the survey's choices.
        server.route(StubServer.SERVICE, "POST", "result/survey", request -> {
            JSONObject answer = new JSONObject(required(request, "string"));
            JSONObject survey = message(server, answer).optJSONObject("survey");
            if (survey == null || survey.getInt("id") != answer.getInt("survey_id")
                    || StubServer.findById(survey.getJSONArray("choices"), answer.getInt("choice_id")) == null)
                return StubServer.Response.ok(StubServer.obj("status", false, "msg", "Not a choice of this survey"));
            return store(server, request, "survey_answers", answer, "Thank you for your answer");
        });

        // Competition answers of a user: {message_id, competition_id, choices[{question_id,
        // choice_id}]}, one valid choice for every question; the reply counts the right ones.
        server.route(StubServer.SERVICE, "POST", "result/competition", request -> {
            JSONObject user = paramUser(server, request);
            JSONObject answer = new JSONObject(required(request, "string"));
            JSONObject competition = message(server, answer).optJSONObject("competition");
            if (competition == null || competition.getInt("id") != answer.getInt("competition_id"))
                return StubServer.Response.ok(StubServer.obj("status", false, "msg", "No such competition"));
            JSONArray questions = competition.getJSONArray("questions"), choices = answer.getJSONArray("choices");
            int right = 0;
            for (int i = 0; i < questions.length(); i++) {
                JSONObject question = questions.getJSONObject(i), choice = null;
                for (int j = 0; j < choices.length(); j++)
                    if (choices.getJSONObject(j).getInt("question_id") == question.getInt("id"))
                        choice = StubServer.findById(question.getJSONArray("choices"), choices.getJSONObject(j).getInt("choice_id"));
                if (choice == null)
                    return StubServer.Response.ok(StubServer.obj("status", false, "msg", "Answer every question"));
                right += choice.optBoolean("correct") ? 1 : 0;
            }
            answer.put("user_id", user.getInt("id"));
            return store(server, request, "competition_answers", answer,
                    right + " of " + questions.length() + " answers are right");
        });

        // The images the messages name, one solid colour each.
        JSONArray messages = server.data("service").optJSONArray("messages");
        for (int i = 0; i < messages.length(); i++)
            for (String key : new String[]{"thumb", "image"}) {
                String path = messages.optJSONObject(i).optString(key);
                server.route(StubServer.SERVICE, "GET", path, request -> image(path));
            }
    }

    private static String required(StubServer.Request request, String name) {
        String value = request.param(name);
        if (value == null || value.isEmpty())
            throw new StubServer.HttpError(400, name + " is missing");
        return value;
    }

    /** The message an answer names, or an HTTP 404. */
    private static JSONObject message(StubServer server, JSONObject answer) {
        JSONObject message = StubServer.findById(server.data("service").optJSONArray("messages"), answer.optInt("message_id"));
        if (message == null)
            throw new StubServer.HttpError(404, "no such message");
        return message;
    }

    /** The user of the "user" and "token" parameters, or an HTTP 401. */
    private static JSONObject paramUser(StubServer server, StubServer.Request request) {
        JSONObject user = StubServer.findById(server.data("core").optJSONArray("users"), request.intParam("user", 0));
        if (user == null || !user.optString("token").equals(request.param("token")))
            throw new StubServer.HttpError(401, "unauthorized");
        return user;
    }

    private static StubServer.Response record(StubServer server, StubServer.Request request, String list) throws Exception {
        JSONObject open = StubServer.obj("message_id", request.intParam("message_id", 0));
        message(server, open);
        return store(server, request, list, open, "");
    }

    private static StubServer.Response store(StubServer server, StubServer.Request request, String list,
                                             JSONObject entry, String msg) throws Exception {
        entry.put("installation_id", required(request, "installation_id"));
        server.data("service").getJSONArray(list).put(entry);
        return StubServer.Response.ok(StubServer.obj("status", true, "msg", msg));
    }

    /** A solid colour image made for the path, a JPEG or a PNG as the path ends. */
    static StubServer.Response image(String path) throws Exception {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(path.hashCode() & 0xFFFFFF);
        for (int x = 0; x < 32; x++)
            for (int y = 0; y < 32; y++)
                image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String format = path.endsWith(".jpg") ? "jpeg" : "png";
        ImageIO.write(image, format, out);
        return new StubServer.Response(200, "image/" + format, out.toByteArray());
    }
}
