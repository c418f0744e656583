/*
 * Represents one stored message row as a Message, plus its survey and competition text, which are
 * empty strings until the constructor assigns them.
 */
package app.message.db;

import app.message.model.Message;

public class MessageRecord extends Message {
	public String survey = "";
	public String competition = "";

	public MessageRecord(int id,
						 String title,
						 String headline,
						 String content,
						 String image,
						 String link,
						 String thumb,
						 String survey,
						 String competition,
						 long receivedTime,
						 boolean opened) {
		this.id = id;
		this.title = title;
		this.headline = headline;
		this.content = content;
		this.image = image;
		this.link = link;
		this.thumb = thumb;
		this.survey = survey;
		this.competition = competition;
	}
}
