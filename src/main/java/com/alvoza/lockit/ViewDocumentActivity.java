/*
 * Shows a document passed in as JSON for editing and returns the edited version to
 * DocumentListFragment as the activity result. The document arrives already decrypted, together
 * with the password it was opened with, and a tamper flag that triggers a warning dialog. The
 * encrypt button switches between two listeners: one sets a new password and turns encryption on,
 * the other asks for the current password and turns encryption off. Saving encrypts the content
 * when the doEncryption flag is on, then finishes the activity.
 */
package com.alvoza.lockit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alvoza.lockit.models.Document;
import com.alvoza.lockit.ui.DecryptDialog;
import com.alvoza.lockit.ui.EncryptDialog;
import com.alvoza.lockit.util.StringCrypt;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewDocumentActivity extends FragmentActivity {

	private EditText title, content;
	private Button saveButton, encryptButton;
	private String jsonData, password;
	private Document doc;
	private boolean doEncryption = false;
	private boolean tampered;
	/**
	 * Intent extra key under which the edited document's JSON is returned; DocumentListFragment
	 * reads it.
	 */
	public static final String DOC_OBJ = "doc_obj";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_createdocument);
		setTitle(R.string.app_name);
		Bundle extras = getIntent().getExtras();

		// All three extras are written by DocumentListFragment before it starts this activity.
		jsonData = extras.getString(DocumentListFragment.DOCUMENT_DATA);
		password = extras.getString(DocumentListFragment.DOCUMENT_PASSWORD);
		tampered = extras.getBoolean(DocumentListFragment.DOCUMENT_TAMPERED);
		
		try {
			// If the JSON cannot be parsed, the error is only logged and no view or listener is
			// set up.
			doc = new Document(new JSONObject(jsonData));
			
			title = (EditText) findViewById(R.id.title);
			content = (EditText) findViewById(R.id.content);
			saveButton = (Button) findViewById(R.id.saveButton);
			encryptButton = (Button) findViewById(R.id.encryptButton);
			
			// The content shown is already plaintext; this flag only decides whether saving
			// encrypts it again.
			if (doc.isEncrypted()) {
				doEncryption = true;
			}
			
			title.setText(doc.getTitle());
			content.setText(doc.getContent());
			
			// The tamper flag only produces this warning; editing and saving still work.
			if(tampered) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString(R.string.hashMismatch))
						.setCancelable(true)
						.setPositiveButton("Okay",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
			
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String newTitle = title.getText().toString();
					String newContent = content.getText().toString();
					if (doEncryption) {
						// The content is encrypted with the current password on every save, and
						// the ciphertext, salt and IV are stored as Base64 text, the same format
						// CreateDocumentFragment uses.
						StringCrypt.StringCryptObject sco = StringCrypt.encrypt(newContent, password);
						doc.setContent(Base64.encodeToString(sco.ciphertext, Base64.DEFAULT));
						doc.setSalt(Base64.encodeToString(sco.salt, Base64.DEFAULT));
						doc.setIV(Base64.encodeToString(sco.iv, Base64.DEFAULT));
						doc.setEncrypted(true);
					} else {
						// With encryption off the plaintext is stored as is; the salt, IV and flag
						// were already cleared when encryption was removed.
						doc.setContent(newContent);
					}
					doc.setTitle(newTitle);
					Intent returnIntent = new Intent();
					// The list fragment writes this JSON to the database, so nothing is stored
					// until the user saves here.
					returnIntent.putExtra(DOC_OBJ, doc.toJSON().toString());
					setResult(RESULT_OK, returnIntent);
					finish();
				}
			});

			if (doEncryption) {
				encryptButton.setText(R.string.removeEncryption);
				encryptButton.setOnClickListener(new DecryptConfirmListener());
			} else {
				encryptButton.setOnClickListener(new EncryptListener());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private class EncryptListener implements View.OnClickListener {
		@Override
			public void onClick(View v) {
				final EncryptDialog ed = new EncryptDialog();
				ed.setListener(new EncryptDialog.OnConfirmListener() {
					@Override
					public void onConfirm() {
						// Encryption is only marked as on here; the content is encrypted when the
						// document is saved.
						doEncryption = true;
						password = ed.getPassword();
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.encrypted),Toast.LENGTH_LONG).show();
						encryptButton.setText(R.string.removeEncryption);
						// Swapping the listener lets the same button turn encryption off again on
						// the next press.
						encryptButton.setOnClickListener(new DecryptConfirmListener());
					}
				});
				ed.show(getSupportFragmentManager(), "Set your password");
			}
	}

	private class DecryptConfirmListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			final DecryptDialog dd = new DecryptDialog();
			dd.setListener(new DecryptDialog.OnConfirmListener() {
				@Override
				public void onConfirm() {
					// The entered password must match the one the document was opened with or the
					// one just set, otherwise encryption stays on.
					if (password.equals(dd.getPassword())) {
						doEncryption = false;
						Toast.makeText(getApplicationContext(), R.string.removedEncryption, Toast.LENGTH_LONG).show();
						encryptButton.setText(R.string.encrypt);
						// Clearing salt and IV leaves the saved document plain; the content field
						// is written as plaintext on save.
						doc.setSalt("");
						doc.setIV("");
						doc.setEncrypted(false);
						encryptButton.setOnClickListener(new EncryptListener());
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.decryptionFailed,
								Toast.LENGTH_LONG).show();
					}
				}
			});
			dd.show(getSupportFragmentManager(), "Enter your password");
		}
	}

}
