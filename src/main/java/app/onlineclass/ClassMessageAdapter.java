/*
 * Shows chat messages as cards with the sender's identifier, user type, time text and message
 * body. The list is not passed in a constructor; the owner assigns messages directly, and a null
 * list shows no rows.
 */
package app.onlineclass;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmenex.amoozaa.R;

import app.onlineclass.model.ClassChatMessage;

import java.util.List;

public class ClassMessageAdapter extends RecyclerView.Adapter {

    public List<ClassChatMessage> messages;

    /**
     * The view holder for a chat message item
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        public TextView userIdentifierText;
        public TextView userTypeText;
        public TextView messageText;
        public TextView timeText;

        public MessageViewHolder(View v) {
            super(v);
            userIdentifierText = v.findViewById(R.id.message_user_identifier);
            userTypeText = v.findViewById(R.id.message_user_type);
            messageText = v.findViewById(R.id.message_text);
            timeText = v.findViewById(R.id.message_time);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MessageViewHolder vHolder = (MessageViewHolder) holder;
        ClassChatMessage message = messages.get(position);
        // The identifier falls back from name to mobile to email, e.g. an empty name and empty
        // mobile show the email; all three must be non-null because isEmpty is called on them.
        String identifier = message.userName;
        if (identifier.isEmpty())
            identifier = message.userMobile;
        if (identifier.isEmpty())
            identifier = message.userEmail;

        vHolder.userIdentifierText.setText(identifier);
        vHolder.userTypeText.setText(message.userTypeName);
        vHolder.timeText.setText(message.createdAtPersian);
        vHolder.messageText.setText(message.message);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message_card_item, parent, false);
        return new MessageViewHolder(v);
    }

    @Override
    public int getItemCount() {
        // A list not yet assigned counts as empty.
        if (messages != null)
            return messages.size();

        return 0;
    }

}
