package com.netease.mobile.link.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.mobile.link.R;
import com.netease.mobile.link.util.input.SendListener;

/**
 * The SMS code box: the code field and its send-code button, which counts down a minute after a
 * code is sent. The keyboard's send action submits the code.
 */
public class SmsInputBox {
    private static final int COUNTDOWN_SECONDS = 60;
    private final EditText codeField;
    private final Button sendButton;
    private final CharSequence sendText;

    public SmsInputBox(Activity activity, View box, View.OnClickListener onSendCode, final SendListener sendListener) {
        codeField = (EditText) box.findViewById(R.id.et_mobile_link__sms);
        sendButton = (Button) box.findViewById(R.id.btn_mobile_link__send_sms);
        sendText = sendButton.getText();
        sendButton.setOnClickListener(onSendCode);
        codeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                sendListener.onSend();
                return true;
            }
        });
    }

    public void setHint(String hint) {
        codeField.setHint(hint);
    }

    public String getCode() {
        return codeField.getText().toString().trim();
    }

    /** Disables the send button, showing the seconds left, until another code may be sent. */
    public void startCountdown(final Activity activity) {
        final Handler handler = new Handler(Looper.getMainLooper());
        sendButton.setEnabled(false);
        handler.post(new Runnable() {
            private int left = COUNTDOWN_SECONDS;

            @Override
            public void run() {
                if (left == 0) {
                    sendButton.setEnabled(true);
                    sendButton.setText(sendText);
                    return;
                }
                sendButton.setText(activity.getString(R.string.mobile_link__countdown, left--));
                handler.postDelayed(this, 1000);
            }
        });
    }
}
