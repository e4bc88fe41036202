/*
 * Shows a password prompt with no title and the keyboard open, and tells a listener when the user
 * submits a non-empty password by button or by the Enter key. onConfirm carries no value, so the
 * entered text is read back through getPassword while the view exists. Both submit paths dismiss
 * the dialog whether or not the listener was called.
 */
package com.alvoza.lockit.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.alvoza.lockit.R;

public class DecryptDialog extends DialogFragment {
    public interface OnConfirmListener {
        void onConfirm();
    }

    // UI Members
    private EditText password;

    /**
     * Typing "abc" then Enter leaves "abc" in the field, fires onConfirm and closes the dialog;
     * with an empty field, Enter only closes it. Deleting the newline triggers this callback
     * again, but the last character is then not a newline, so it does not loop.
     */
    private class backwardsCompatibleTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            if (s.length()-1 >= 0 && s.charAt(s.length()-1) == '\n') {
                // The newline is the submit key, not part of the password.
                s.delete(s.length()-1, s.length());
                if (listener != null) {
                    if (DecryptDialog.this.password.getText().toString().length() != 0) {
                        listener.onConfirm();
                    }
                }

                DecryptDialog.this.dismiss();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) { }
    }

    // Misc Members
    private OnConfirmListener listener;

    public DecryptDialog() { }

    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the field set in onCreateView, so it only works after the view has been created.
     */
    public String getPassword() {
        return password.getText().toString();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Window features have to be requested before the dialog's content is set, which is why
        // this comes first.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.dialog_decrypt, container, false);

        password = (EditText)rootView.findViewById(R.id.password);
        Button btn = (Button)rootView.findViewById(R.id.confirmDecrypt);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && password.getText().toString().length() != 0) {
                    listener.onConfirm();
                }
                DecryptDialog.this.dismiss();
            }
        });
        password.addTextChangedListener(new backwardsCompatibleTextWatcher());

        password.requestFocus();

        return rootView;
    }
}
