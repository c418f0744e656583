package app.message.model;

import app.message.db.MessageRecord;

import org.json.JSONObject;

/**
 * A message as MessageActivity shows it, built from a stored row.
 */
public class Message {
	public int id;
	public String title;
	public String headline;
	public String content;
	public String image;
	public String link;
	public String thumb;
	public Survey competition;
	public TitledQuestion survey;

	/**
	 * Leaves every field at its default.
	 */
	public Message() {
	}

	/**
	 * A null record leaves every field empty. The row's survey and competition JSON become the
	 * models; empty or invalid text leaves them null.
	 */
	public Message(MessageRecord record) {
		if (record == null) {
			return;
		}
		id = record.id;
		title = record.title;
		headline = record.headline;
		content = record.content;
		image = record.image;
		link = record.link;
		thumb = record.thumb;
		try {
			// Any exception is caught, so a null column or a failure inside parseTitled also
			// leaves survey null.
			survey = new TitledQuestion().parseTitled(new JSONObject(record.survey));
		} catch (Exception e) {
			// The message has no survey.
		}
		try {
			competition = new Survey().parse(new JSONObject(record.competition));
		} catch (Exception e) {
			// The message has no competition.
		}
	}
}
