/*
 * Lets the user write a new document with a title and body and store it through LockitDatabase,
 * optionally encrypted under a password. The encrypt button opens an EncryptDialog whose confirm
 * sets the shared password and encrypted fields. The save button later reads those fields, so
 * encryption has to be chosen before saving. Saving encrypts the body if needed, stores the
 * document, clears the form and flags, and hands control to MainActivity to show page 0 with a
 * refreshed list.
 */
package com.alvoza.lockit;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alvoza.lockit.models.Document;
import com.alvoza.lockit.ui.EncryptDialog;
import com.alvoza.lockit.util.LockitDatabase;
import com.alvoza.lockit.util.StringCrypt;

public class CreateDocumentFragment extends Fragment {
	
	private Activity activity;
	private EditText title, content;
	private Button saveButton, encryptButton;
	/**
	 * Held in memory from the encrypt dialog's confirm until the next save, which sets it back to
	 * null.
	 */
	private String password;
	private boolean encrypted = false;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(container == null) {
            return null;
        }
        
        return inflater.inflate(R.layout.fragment_createdocument, container, false);

    }
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		title = (EditText) activity.findViewById(R.id.title);
		content = (EditText) activity.findViewById(R.id.content);
		saveButton = (Button) activity.findViewById(R.id.saveButton);
		encryptButton = (Button) activity.findViewById(R.id.encryptButton);
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LockitDatabase db = new LockitDatabase(activity);
				Document doc = new Document(title.getText().toString(), content.getText().toString(), encrypted);
				// When encrypted, the plain body is replaced by Base64 ciphertext, and the salt
				// and IV are kept beside it in Base64 so the same password can decrypt it later.
				if(encrypted) {
					StringCrypt.StringCryptObject sco = StringCrypt.encrypt(doc.getContent(), password);
					doc.setContent(Base64.encodeToString(sco.ciphertext, Base64.DEFAULT));
					doc.setSalt(Base64.encodeToString(sco.salt, Base64.DEFAULT));
					doc.setIV(Base64.encodeToString(sco.iv, Base64.DEFAULT));
				}
				// The id returned by addDocument is kept on the document.
				doc.setDbId(db.addDocument(doc));
				title.setText("");
				content.setText("");
				// Resetting the password and flag and showing the encrypt button again makes the
				// next new document start unencrypted.
				password = null;
				encrypted = false;
				encryptButton.setVisibility(View.VISIBLE);
				((MainActivity) activity).setCurrentPagerItem(0);
				((MainActivity) activity).forceAdapterUpdate();
				
				Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.documentSaved),Toast.LENGTH_LONG).show();
			}
		});
		
		encryptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final EncryptDialog ed = new EncryptDialog();
				ed.setListener(new EncryptDialog.OnConfirmListener() {
					@Override
					public void onConfirm() {
						encrypted = true;
						password = ed.getPassword();
						Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.encrypted),Toast.LENGTH_LONG).show();
						// Hiding the button stops a second password from being set for the same
						// document before it is saved.
						encryptButton.setVisibility(View.GONE);
					}
				});
				ed.show(getActivity().getSupportFragmentManager(), "Set your password");
			}
		});
	}
}
