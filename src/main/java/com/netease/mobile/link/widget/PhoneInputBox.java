/*
 * Wraps the phone field inside a given box view: the constructor fills it with the initial number
 * and the subclass's hint, then wires the keyboard action and the records button. Subclasses
 * provide the hint, the saved numbers and what happens when a number is submitted. Picking a saved
 * number only fills the field; the number is submitted only by the keyboard action.
 */
package com.netease.mobile.link.widget;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.netease.mobile.link.R;
import com.netease.mobile.link.core.PhoneRecord;

import java.util.ArrayList;

/**
 * The phone number box: the number field, with the saved numbers offered under its records button.
 * The keyboard's send action submits the number.
 */
public abstract class PhoneInputBox {
    public final EditText phoneField;

    public PhoneInputBox(final Activity activity, View box, String phone) {
        phoneField = (EditText) box.findViewById(R.id.et_mobile_link__phone);
        // getHint is called from this constructor, so a subclass's own fields are not yet
        // initialised when it runs.
        phoneField.setHint(getHint());
        phoneField.setText(phone);
        phoneField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Any editor action, whatever its id, submits the number with whitespace removed,
                // and returning true marks the action handled.
                onPhoneSubmit(getPhone());
                return true;
            }
        });
        box.findViewById(R.id.btn_mobile_link__records).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View anchor) {
                ArrayList<PhoneRecord> records = getPhoneRecords();
                // With no saved numbers, the button does nothing.
                if (records == null || records.isEmpty()) {
                    return;
                }
                PopupMenu menu = new PopupMenu(activity, anchor);
                for (PhoneRecord record : records) {
                    menu.getMenu().add(record.phone);
                }
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        phoneField.setText(item.getTitle());
                        return true;
                    }
                });
                // Registered with PopupManager so the next navigate or close dismisses it.
                PopupManager.getInstance().show(menu);
            }
        });
    }

    /** The saved numbers to offer, or null for none. */
    public abstract ArrayList<PhoneRecord> getPhoneRecords();

    public abstract String getHint();

    public abstract void onPhoneSubmit(String phone);

    /** The number typed, without spaces. */
    public String getPhone() {
        return phoneField.getText().toString().replaceAll("\\s", "");
    }
}
