/*
 * Shows every stored document in a sorted list and handles taps and long presses on it. A tap
 * recomputes a hash over the document's id, title, content, salt and IV and compares it with the
 * hash LockitDatabase holds for that id. Encrypted documents first ask for a password through
 * DecryptDialog. The document, the password and the tamper flag then go as extras to
 * ViewDocumentActivity. Its RESULT_OK reply carries the edited document as JSON, which is written
 * back to the database before the list is reloaded. The context menu shares a document as plain
 * text or deletes it after a confirmation.
 */
package com.alvoza.lockit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoza.lockit.models.Document;
import com.alvoza.lockit.ui.DecryptDialog;
import com.alvoza.lockit.util.LockitDatabase;
import com.alvoza.lockit.util.StringCrypt;

import java.util.ArrayList;
import java.util.Collections;

import javax.crypto.BadPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentListFragment extends Fragment {

	/**
	 * Bundle keys for the extras sent to ViewDocumentActivity: the document as a JSON string, its
	 * password, and whether the hash check failed.
	 */
	public static final String DOCUMENT_DATA = "doc_data";
	public static final String DOCUMENT_PASSWORD = "doc_pw";
	public static final String DOCUMENT_TAMPERED = "doc_tampered";
	/**
	 * Request code that onActivityResult checks before reading the result.
	 */
	public static final int EDIT_DOC_RESULT_CALL_ID = 0;
	private Activity activity;
	private ArrayList<Document> documents;
	private DocumentListAdapter documentListAdapter;
	private ListView documentList;
	private LockitDatabase db;
	/**
	 * Set on each tap and read by the intent built for that tap, including the one built later
	 * inside the password dialog's confirm.
	 */
	private boolean showTamperMessage = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (container == null) {
			return null;
		}

		return inflater.inflate(
				R.layout.fragment_documentlist, container, false);

	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		activity = getActivity();
		documentList = (ListView) activity.findViewById(R.id.docList);
		db = new LockitDatabase(activity);
		// The adapter's constructor sorts this list before it is shown.
		documents = db.getAllDocuments();
		documentListAdapter = new DocumentListAdapter(activity,
				R.layout.documentlist_row, documents);
		documentList.setAdapter(documentListAdapter);
		documentList.setEmptyView(activity.findViewById(R.id.noDocuments));
		documentList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						final Document doc = documentListAdapter.getItem(position);
						// The five fields are joined as one string in this order before hashing.
						String newHash = StringCrypt.hash(doc.getDBId()
								+ doc.getTitle() + doc.getContent()
								+ doc.getSalt() + doc.getIV());
						String oldHash = db.getDocHash(doc.getDBId());
						// Any difference from the stored hash, including a null stored hash, sets
						// the tamper flag.
						showTamperMessage = !newHash.equals(oldHash);
						if (doc.isEncrypted()) {
							final DecryptDialog dd = new DecryptDialog();
							dd.setListener(new DecryptDialog.OnConfirmListener() {
								@Override
								public void onConfirm() {
									try {
										// Decryption uses the stored ciphertext, salt and IV with
										// the typed password. The copy made next receives the
										// plaintext, so the listed document keeps its encrypted
										// content.
										String plaintext = StringCrypt.decrypt(doc.getStringCryptoObject(), dd.getPassword());
										Document plaintextDoc = new Document(doc);
										plaintextDoc.setContent(plaintext);
										Intent intent = new Intent(activity,
												ViewDocumentActivity.class);
										Bundle b = new Bundle();
										b.putString(DOCUMENT_DATA, plaintextDoc.toJSON().toString());
										b.putString(DOCUMENT_PASSWORD, dd.getPassword());
										b.putBoolean(DOCUMENT_TAMPERED, showTamperMessage);
										intent.putExtras(b);
										startActivityForResult(intent, EDIT_DOC_RESULT_CALL_ID);
									} catch (BadPaddingException e) {
										dd.dismiss();
										Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.decryptionFailed),Toast.LENGTH_LONG).show();
									}
								}
							});
							dd.show(getActivity().getSupportFragmentManager(), "Enter your password");
						} else {
							Intent intent = new Intent(activity, ViewDocumentActivity.class);
							Bundle b = new Bundle();
							b.putString(DOCUMENT_DATA, doc.toJSON().toString());
							// Unencrypted documents are passed with an empty password.
							b.putString(DOCUMENT_PASSWORD, "");
							b.putBoolean(DOCUMENT_TAMPERED, showTamperMessage);
							intent.putExtras(b);
							startActivityForResult(intent, EDIT_DOC_RESULT_CALL_ID);
						}

					}
				});
		registerForContextMenu(documentList);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (requestCode == EDIT_DOC_RESULT_CALL_ID) {
				if (resultCode == Activity.RESULT_OK) {
					// The edited document comes back as JSON under ViewDocumentActivity.DOC_OBJ. A
					// JSON parse failure only prints the stack trace and leaves the database and
					// list untouched.
					JSONObject docJSON = new JSONObject(data.getStringExtra(ViewDocumentActivity.DOC_OBJ));
					Document doc = new Document(docJSON);
					db.updateDocument(doc);
					for (Document aDoc : documents) {
						if (aDoc.getDBId() == doc.getDBId()) {
							aDoc = new Document(doc);
						}
					}
					// The list is rebuilt from the database so it shows the update.
					forceAdapterUpdate();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reloads all documents from the database, sorts them and replaces the adapter's contents. The
	 * list then reflects the database rather than earlier in-memory copies. Edits and deletions
	 * here call it, and it is public for callers outside this class.
	 */
	public void forceAdapterUpdate() {
		documents.clear();
		documents = db.getAllDocuments();
		Collections.sort(documents);
		documentListAdapter.clear();
		documentListAdapter.addAll(documents);
		documentListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.docList) {
			ListView lv = (ListView) v;
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			Document doc = (Document) lv.getItemAtPosition(acmi.position);
			// Both items use the document's database id as item id, and onContextItemSelected
			// tells them apart only by these exact titles.
			menu.add(0, doc.getDBId(), 0, "Share");
			menu.add(0, doc.getDBId(), 0, "Delete");
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The title decides the action, and the item id is matched against the loaded documents by
		// database id.
		if (item.getTitle().equals("Share")) {
			for (final Document doc : documents) {
				if (doc.getDBId() == item.getItemId()) {
					// Encrypted documents are decrypted with a password from DecryptDialog before
					// sharing, and the plaintext becomes the shared text.
					if (doc.isEncrypted()) {
						final DecryptDialog dd = new DecryptDialog();
						dd.setListener(new DecryptDialog.OnConfirmListener() {
							@Override
							public void onConfirm() {
								try {
									String plaintext = StringCrypt.decrypt(doc.getStringCryptoObject(), dd.getPassword());
									Intent intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
									intent.putExtra(Intent.EXTRA_SUBJECT, doc.getTitle());
									intent.putExtra(Intent.EXTRA_TEXT, plaintext);
									startActivity(Intent.createChooser(intent, getResources().getString(R.string.shareMessage)));
								} catch (BadPaddingException e) {
									dd.dismiss();
									Toast.makeText(activity.getApplicationContext(), 
											getResources().getString(R.string.decryptionFailed),
											Toast.LENGTH_LONG).show();
								}
							}
						});
						dd.show(getActivity().getSupportFragmentManager(), "Enter your password");
						// Returns right after showing the dialog; sharing happens later in the
						// dialog's confirm.
						return true;
					} else {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						intent.putExtra(Intent.EXTRA_SUBJECT, doc.getTitle());
						intent.putExtra(Intent.EXTRA_TEXT, doc.getContent());
						startActivity(Intent.createChooser(intent, getResources().getString(R.string.shareMessage)));
						return true;
					}
				}
			}
			// Still reports the item as handled when no loaded document has that id.
			return true;
		} else if (item.getTitle().equals("Delete")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(getResources().getString(R.string.deleteConfirm))
					.setCancelable(true)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// The item id is the document's database id set in
									// onCreateContextMenu.
									db.deleteDocument(item.getItemId());
									forceAdapterUpdate();
									Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.documentDeleted),Toast.LENGTH_LONG).show();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
			return true;
		}
		// Items with other titles are left to other handlers.
		return false;
	}

	/**
	 * Renders each document as a row with a lock or blank icon and the title. The snippet is a
	 * fixed string for encrypted documents and the start of the content otherwise.
	 */
	private class DocumentListAdapter extends ArrayAdapter<Document> {
		Context context;
		int layoutResource;
		ArrayList<Document> docData = null;

		public DocumentListAdapter(Context c, int resource, ArrayList<Document> data) {
			super(c, resource, data);
			context = c;
			docData = data;
			layoutResource = resource;
			// Sorting uses Document's natural ordering, as forceAdapterUpdate does.
			Collections.sort(docData);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			DocHolder holder = null;

			// Rows are inflated once and their child views kept in a DocHolder tag, so recycled
			// rows skip findViewById.
			if (row == null) {
				LayoutInflater inflater = ((Activity) context).getLayoutInflater();
				row = inflater.inflate(layoutResource, null);
				holder = new DocHolder();
				holder.lockIcon = (ImageView) row.findViewById(R.id.lockIcon);
				holder.docTitle = (TextView) row.findViewById(R.id.docTitle);
				holder.docSnippet = (TextView) row.findViewById(R.id.docSnippet);
				row.setTag(holder);
			} else {
				holder = (DocHolder) row.getTag();
			}

			if(docData.get(position).isEncrypted()) {
				holder.lockIcon.setImageResource(R.drawable.lock);
			} else {
				holder.lockIcon.setImageResource(R.drawable.blank);
			}

			// An empty title is shown as the untitled string.
			if (docData.get(position).getTitle().length() == 0) {
				holder.docTitle.setText(getResources().getString(R.string.untitled));
			} else {
				holder.docTitle.setText(docData.get(position).getTitle());
			}
			
			if(docData.get(position).isEncrypted()) {
				// Encrypted content is never shown in the list, only a fixed string.
				holder.docSnippet.setText(R.string.encrypted_snippet);
			} else {
				// The snippet is the first line of the content, cut to 50 characters. A first line
				// of 80 characters shows characters 0 to 49. The -1 limit keeps trailing empty strings,
				// so lines[0] exists even for empty content or a lone line break.
				String[] lines = docData.get(position).getContent().split("\\r?\\n", -1);
				if (lines[0].length() >= 50) {
					holder.docSnippet.setText(lines[0]
						.substring(0, 50));
				} else {
					holder.docSnippet.setText(lines[0]);
				}
			}
			return row;
		}

		class DocHolder {
			ImageView lockIcon;
			TextView docTitle, docSnippet;
		}
	}
}
