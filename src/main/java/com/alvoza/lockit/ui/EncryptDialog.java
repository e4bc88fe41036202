/*
 * Asks for a new password twice in a dialog with no title and calls the listener only when the
 * first entry is non-empty and both entries are equal. Submitting works from the button or from
 * Enter in either field; on a mismatch a toast is shown instead. Every submission dismisses the
 * dialog, so a mismatch means reopening it. The entered password is read back with getPassword.
 */
package com.alvoza.lockit.ui;

import android.app.Activity;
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
import android.widget.Toast;

import com.alvoza.lockit.R;

public class EncryptDialog extends DialogFragment {
    public interface OnConfirmListener {
        void onConfirm();
    }

    // UI Members
    private Activity activity;
    private EditText password;
    private EditText confirmPassword;

    /**
     * Enter typed in either field runs the same check. The newline is removed before comparing, so
     * "abc" plus Enter in the confirm field matches "abc". Comparing "abc" against "abd" shows the
     * toast, skips onConfirm and still dismisses.
     */
    private class backwardsCompatibleTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            if (s.length()-1 >= 0 && s.charAt(s.length()-1) == '\n') {
                // The newline is the submit key, not part of the password.
                s.delete(s.length()-1, s.length());
                // When no listener is set, nothing is checked and the dialog just closes.
                if (listener != null) {
                    if (EncryptDialog.this.password.getText().toString().length() != 0) {
                        if (EncryptDialog.this.password.getText().toString().equals(EncryptDialog.this.confirmPassword.getText().toString())) {
                            listener.onConfirm();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.passwordsDontMatch), Toast.LENGTH_LONG).show();
                        }
                    }
                }

                EncryptDialog.this.dismiss();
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

    public EncryptDialog() { }

    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    public String getPassword() {
        return password.getText().toString();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Set here, once the fragment is attached to its activity, for use by the toast.
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.dialog_encrypt, container, false);

        password = (EditText) rootView.findViewById(R.id.password);
        confirmPassword = (EditText) rootView.findViewById(R.id.confirmPassword);
        Button btn = (Button)rootView.findViewById(R.id.confirmEncrypt);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first field is tested for emptiness, so an empty first field closes the
                // dialog without a toast whatever the confirm field holds.
                if (listener != null && password.getText().toString().length() != 0) {
                    if (password.getText().toString().equals(confirmPassword.getText().toString())) {
                        listener.onConfirm();
                    } else {
                        Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.passwordsDontMatch), Toast.LENGTH_LONG).show();
                    }
                }
                EncryptDialog.this.dismiss();
            }
        });
        password.addTextChangedListener(new backwardsCompatibleTextWatcher());
        // Both fields need the watcher because Enter may be pressed in either one.
        confirmPassword.addTextChangedListener(new backwardsCompatibleTextWatcher());

        password.requestFocus();

        return rootView;
    }
}
