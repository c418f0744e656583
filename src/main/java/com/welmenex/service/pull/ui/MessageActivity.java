/*
 * Loads one stored message by the id passed in the launching intent, builds a Message from its
 * row, and shows its body, image, link button and any competition and survey as radio-button
 * questions. onCreate reads the row and then calls bindViews, reportOpen and markAsRead in that
 * order inside one try block, so the read flag is set only after the views bind and the open
 * report is queued. addQuestion tags each RadioGroup with its question id and gives each button
 * its option id, and onClick reads these back to build the JSON answers. Every request carries
 * requestTag, so onStop cancels them all together.
 */
package com.welmenex.service.pull.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.welmenex.amoozaa.R;

import app.util.AppUtils;
import app.profile.NetworkUtils;
import app.message.MessageRequestTask;
import app.message.receiver.MessageLinkReceiver;
import app.message.db.MessageDatabase;
import app.message.db.MessageRecord;
import app.message.model.Choice;
import app.message.model.Message;
import app.message.model.Question;
import app.message.model.Survey;
import app.message.model.TitledQuestion;
import app.network.ApiRequestHandler;
import app.store.InstallationId;

import ir.yrajabi.BetterActivity;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows details of a specific message from database
 */
public class MessageActivity extends BetterActivity implements
    View.OnClickListener, MessageRequestTask.RequestCallback {

  /**
   * Taken from the "messageId" extra and used for both the row lookup and the open report; it
   * stays 0 when the intent has no extras.
   */
  public int messageId;
  /**
   * Built in onCreate from the matching row, or from null when no row matched; bindViews and
   * onClick read it.
   */
  public Message message;

  @Override
  public void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    setContentView(R.layout.activity_message);
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      this.messageId = extras.getInt("messageId");
    }
    // The database helper is a shared static singleton, created here on first use with the
    // application context rather than this activity.
    if (MessageDatabase.instance == null) {
      MessageDatabase.instance = new MessageDatabase(getApplicationContext());
    }
    MessageDatabase db = MessageDatabase.instance;
    // The writable handle is also stored on the helper, so the closeDatabase call in finally can
    // release it after markAsRead.
    Cursor cursor = (db.database = db.getWritableDatabase())
        .query("messages", null, "message_id=?", new String[]{String.valueOf(messageId)}, null, null, null, null);
    if (cursor != null) {
      // moveToFirst positions on the first match; if several rows share the id, only that first
      // row is read.
      cursor.moveToFirst();
    }
    MessageRecord record = null;
    if (cursor != null && cursor.getCount() > 0) {
      // Columns are read by fixed index, so these indexes must follow the table's column order.
      int storedMessageId = cursor.getInt(1);
      String title = cursor.getString(2);
      String headline = cursor.getString(3);
      String content = cursor.getString(7);
      String image = cursor.getString(5);
      String link = cursor.getString(6);
      String thumb = cursor.getString(4);
      String survey = cursor.getString(8);
      String competition = cursor.getString(9);
      long receivedTime = cursor.getInt(10);
      // Only a stored 1 counts as read; any other value reads as false.
      boolean opened = (cursor.getInt(11) == 1);

      record = new MessageRecord(storedMessageId, title, headline, content, image, link, thumb, survey, competition, receivedTime, opened);
    }
    // Closed whether or not a row matched.
    if (cursor != null) {
      cursor.close();
    }
    this.message = new Message(record);
    // If binding or reporting throws, the message is not marked as read.
    try {
      bindViews();
      reportOpen();
      db.markAsRead(messageId);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      db.closeDatabase();
    }
  }

  /**
   * Tells the server this message was opened. Uses request code 1, whose result onSuccess
   * ignores. The task carries requestTag, so onStop cancels it.
   */
  public final void reportOpen() {
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("installation_id", InstallationId.getInstallationId(this));
    params.put("message_id", String.valueOf(messageId));
    new MessageRequestTask(this, params, 1, this, null, true).request(requestTag, false, 0);
  }

  /**
   * Fills the views from message. The competition and survey sections are made visible only when
   * present; otherwise they keep the visibility the layout gives them.
   */
  public final void bindViews() {
    setTitle(message.title);
    TextView body = findViewById(R.id.message_body);
    // Html.fromHtml renders markup in the content, and LinkMovementMethod lets links inside it be
    // tapped.
    body.setText(Html.fromHtml(message.content));
    body.setMovementMethod(LinkMovementMethod.getInstance());
    Glide.with(this).load(message.image).into((ImageView)findViewById(R.id.message_full_image));
    findViewById(R.id.message_link_btn).setOnClickListener(this);
    LayoutInflater inflater = getLayoutInflater();

    Survey competition = message.competition;
    List<Question> questions = null;
    if (competition != null) {
      questions = competition.questions;
    }
    // A competition with a null question list is treated like no competition: its section is not
    // revealed and its submit button gets no listener.
    if (questions != null) {
      AppUtils.setTextOrHide(findViewById(R.id.message_competition_title), competition.title);
      AppUtils.setTextOrHide(findViewById(R.id.message_competition_content), competition.content);
      ViewGroup container = findViewById(R.id.message_competition_questions);
      int i = 0;
      while (i < questions.size()) {
        Question question = questions.get(i);
        addQuestion(container, inflater, question);
        i++;
      }
      ((Button)findViewById(R.id.message_competition_submit)).setOnClickListener(this);
      // The section revealed is the container's parent, so the layout must nest the question
      // container inside that section.
      View parent = (View)container.getParent();
      parent.setVisibility(View.VISIBLE);
    }

    TitledQuestion survey = message.survey;
    if (survey != null) {
      AppUtils.setTextOrHide(findViewById(R.id.message_survey_title), survey.title);
      ViewGroup surveyContainer = findViewById(R.id.message_survey_questions);
      // A survey is a single question, so one view is added here; the survey submit handler reads
      // only child 0.
      addQuestion(surveyContainer, inflater, survey);
      ((Button)findViewById(R.id.message_survey_submit)).setOnClickListener(this);
      View parent = (View)surveyContainer.getParent();
      parent.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Inflates one question view and appends it to parent. The RadioGroup's tag is the question id
   * and each RadioButton's view id is its option id, so the checked id read back in onClick is the
   * option id itself; for example, checking option 42 yields choice_id 42. Option ids within one
   * question must differ for the group to track which button is checked.
   */
  public final void addQuestion(ViewGroup parent, LayoutInflater inflater, Question question) {
    ViewGroup content = (ViewGroup)inflater.inflate(R.layout.message_question, null);
    // Each question view and each choice reuses parent's layout params.
    content.setLayoutParams(parent.getLayoutParams());
    TextView title = content.findViewById(R.id.question_title);
    title.setText(question.content);
    RadioGroup choices = content.findViewById(R.id.question_choices);
    choices.setTag(question.id);
    // A question with a null choice list still gets its title and an empty group.
    if (question.choices != null) {
      int i = 0;
      while (i < question.choices.size()) {
        Choice choice = question.choices.get(i);
        RadioButton choiceBtn = (RadioButton) inflater.inflate(R.layout.message_question_choice, null);
        choiceBtn.setLayoutParams(parent.getLayoutParams());
        choiceBtn.setText(choice.optionText);
        choiceBtn.setId(choice.optionId);
        choices.addView(choiceBtn);
        i++;
      }
    }
    parent.addView(content);
  }

  @Override
  public boolean shouldRetry(int requestCode) {
    // Codes 4 and 5 are the survey and competition submits, which get a no-internet warning. Every
    // code, including 1 from reportOpen, returns true.
    if ((requestCode == 5) || (requestCode == 4)) {
      showToast(this, R.string.toast_no_internet, Toast.LENGTH_LONG, BetterActivity.ToastType.TOAST_WARNING);
      return true;
    }
    return true;
  }

  /**
   * No request result is processed here, including the submits.
   */
  @Override
  public void onSuccess(int requestCode, JSONObject result) {
  }

  @Override
  public boolean handleError(int requestCode, boolean displayForEachError) {
    return false;
  }

  @Override
  public void onClick(View v) {
    // The link is handed to MessageLinkReceiver as an explicit broadcast limited to this package,
    // with the message id as an extra.
    if (v.getId() == R.id.message_link_btn) {
      Message message = this.message;
      String packageName = getPackageName();
      Intent intent = new Intent();
      intent.setClass(this, MessageLinkReceiver.class);
      intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      intent.setPackage(packageName);
      intent.setData(Uri.parse(message.link));
      intent.putExtra("messageId", message.id);
      sendBroadcast(intent);
    } else if (v.getId() == R.id.message_competition_submit) {
      Survey competition = message.competition;
      // Competition answers need a login; without one, the profile screen opens with the
      // competition-submit reason and nothing is sent.
      if (NetworkUtils.isLoggedIn(this)) {
        if (competition != null && competition.questions != null) {
          ViewGroup parent = findViewById(R.id.message_competition_questions);
          JSONObject report = new JSONObject();
          try {
            report.put("message_id", String.valueOf(message.id));
            report.put("competition_id", String.valueOf(competition.id));
            int i = 0;
            JSONArray array = new JSONArray();
            // Walks every question view in display order. The first unanswered question shows a
            // toast and returns, so no partial answers are sent.
            while (i < parent.getChildCount()) {
              RadioGroup choices = parent.getChildAt(i).findViewById(R.id.question_choices);
              JSONObject child = new JSONObject();
              // This is the question id tag set in addQuestion.
              child.put("question_id", choices.getTag());
              int checkedRadioButtonId = choices.getCheckedRadioButtonId();
              if (checkedRadioButtonId < 0) {
                showToast(this, R.string.message_incomplete_answers_error, Toast.LENGTH_LONG, BetterActivity.ToastType.TOAST_INFO);
                return;
              } else {
                child.put("choice_id", checkedRadioButtonId);
                array.put(child);
                i++;
              }
            }
            report.put("choices", array);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          HashMap<String, String> params = new HashMap();
          params.put("installation_id", InstallationId.getInstallationId(this));
          // The whole report is sent as JSON text under "string", along with the auth params. Code
          // 5 matches the toast check in shouldRetry.
          params.put("string", report.toString());
          new MessageRequestTask(this, NetworkUtils.addAuthParams(this, params), 5, this, true).request(requestTag, false, 0);
        }
      } else {
        NetworkUtils.startProfileActivity(this, NetworkUtils.LoginReason.POR_COMPETITION_SUBMIT, null, 0);
      }
    } else if (v.getId() == R.id.message_survey_submit) {
      TitledQuestion titledQuestion = message.survey;
      if (titledQuestion != null) {
        ViewGroup container = findViewById(R.id.message_survey_questions);
        JSONObject report = new JSONObject();
        try {
          report.put("message_id", String.valueOf(message.id));
          report.put("survey_id", String.valueOf(titledQuestion.id));
          // Child 0 is the only question view bindViews adds for the survey.
          RadioGroup choices = container.getChildAt(0).findViewById(R.id.question_choices);
          int checkedRadioButtonId = choices.getCheckedRadioButtonId();
          if (checkedRadioButtonId < 0) {
            showToast(this, R.string.message_incomplete_answers_error, Toast.LENGTH_LONG, BetterActivity.ToastType.TOAST_INFO);
            return;
          } else {
            report.put("choice_id", checkedRadioButtonId);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
        HashMap<String, String> params = new HashMap();
        params.put("installation_id", InstallationId.getInstallationId(this));
        params.put("string", report.toString());
        // Code 4 matches the toast check in shouldRetry.
        new MessageRequestTask(this, NetworkUtils.addAuthParams(this, params), 4, this, true).request(requestTag, false, 0);
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // Cancels every request tagged with requestTag, including the open report and any pending
    // submit.
    ApiRequestHandler.cancelAll(this, requestTag);
  }
}
