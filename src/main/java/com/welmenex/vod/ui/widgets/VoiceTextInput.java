/*
 * Chat-style input made of a text field and one button. The button sends the text when there is
 * any and asks for voice input when the field is empty. The constructor reads the styled
 * attributes and inflates the layout. onFinishInflate then finds the children, tints the button
 * and wires the click and text listeners. A text watcher keeps the button icon in step: a send
 * icon for text, a mic icon for an empty field.
 */
package com.welmenex.vod.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.welmenex.amoozaa.R;

public class VoiceTextInput extends FrameLayout {
	
	public Context context;
	public String hint = null;
	public EditText editText;
	public View.OnClickListener micListener;
	public View.OnClickListener sendListener;
	public ImageButton sendButton;
	/**
	 * clearOnSend defaults to true and hideKeyboardOnSend to false when the attributes are absent.
	 */
	public boolean clearOnSend, hideKeyboardOnSend;
	public int buttonTint, iconTint;
	
	public VoiceTextInput(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		this.context = context;

		// extract attributes
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VoiceTextInput);
		this.hint = a.getString(R.styleable.VoiceTextInput_hint);
		this.clearOnSend = a.getBoolean(R.styleable.VoiceTextInput_clearOnSend, true);
		this.hideKeyboardOnSend = a.getBoolean(R.styleable.VoiceTextInput_hideKeyboardOnSend, false);
		// The defaults are a dark teal button and a white icon.
		this.buttonTint = a.getColor(R.styleable.VoiceTextInput_buttonColor, Color.rgb(0, 96, 88));
		this.iconTint = a.getColor(R.styleable.VoiceTextInput_iconColor, Color.WHITE);
		a.recycle();

		// inflate
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates directly into this layout, so onFinishInflate can find the edit text and button
		// with findViewById.
		mInflater.inflate(R.layout.voice_text_input_layout, this);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		this.editText = findViewById(R.id.messageEditText);
		this.sendButton = findViewById(R.id.sendButton);
		this.sendButton.setImageResource(R.drawable.ic_mic);
		this.sendButton.setColorFilter(iconTint);
		// SRC_ATOP tints only the opaque parts of the button background with buttonTint.
		this.sendButton.getBackground().setColorFilter(this.buttonTint, PorterDuff.Mode.SRC_ATOP);
		this.sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// click send button
				boolean isSendButton = editText.getText().length() > 0;
				// check if we should send the current text or we need to show mic input dialog
				if(isSendButton) {
					// call get text callback
					VoiceTextInput.this.sendListener.onClick(v);
					// close keyboard
					if(hideKeyboardOnSend) {
						// The context is cast to an Activity to read the focused view. With no
						// focus, a fresh View is used only to supply a window token.
						Activity activity = (Activity) context;
						View view = activity.getCurrentFocus();
						if (view == null) {
							view = new View(context);
						}
						InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null) {
							imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
						}
					}
					// The field is cleared after the send listener has run, so that listener can
					// still read the text through getInputText.
					if(clearOnSend)
						editText.setText("");
				} else {
					// call request voice input callback
					VoiceTextInput.this.micListener.onClick(v);
				}
			}
		});
		// set hint if exists
		if (this.hint != null) {
			this.editText.setHint(this.hint);
		}
		// add text change listener
		this.editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The icon follows the same empty-or-not test as the click handler, so the icon
				// shown always matches the action a tap performs.
				if (s.length() != 0) {
					// show send button
					sendButton.setImageResource(R.drawable.ic_send);
				} else {
					// show mic button
					sendButton.setImageResource(R.drawable.ic_mic);
				}
			}
		});
	}

	//region <Public Methods>
	public void setOnMicListener(View.OnClickListener listener) {
		this.micListener = listener;
	}
	
	public void setOnSendListener(View.OnClickListener listener) {
		this.sendListener = listener;
	}
	
	public void setInputText(CharSequence text) {
		this.editText.setText(text);
	}
	
	public String getInputText() {
		// Returns an empty string instead of null when the field holds no Editable.
		if(this.editText.getText() != null)
			return this.editText.getText().toString();
		return "";
	}
	//endregion
}
