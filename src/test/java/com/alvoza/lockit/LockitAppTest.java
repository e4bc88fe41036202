/*
 * Runs the app under Robolectric and checks each job from start to end: saving plain and encrypted
 * documents, listing them, opening and editing them, sharing, deleting, and flagging rows whose
 * stored hash no longer matches. Each test starts from a new MainActivity and works only through
 * views, through dialogs found by their fragment tags, and through the intents the activity
 * records. The helpers at the bottom wrap these steps and drain the main looper after each one, so
 * posted work and dialogs are in place before the next assertion. Stored rows are read back with a
 * new LockitDatabase and sorted, and the tests treat index 0 as the document in the top list row.
 */
package com.alvoza.lockit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoza.lockit.models.Document;
import com.alvoza.lockit.util.LockitDatabase;
import com.alvoza.lockit.util.StringCrypt;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each job of the app, driven through MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class LockitAppTest {

    /**
     * A fresh activity is built before each test; tamperedRowWarnsAndStillOpens replaces it to
     * force a reload.
     */
    private MainActivity main;

    @Before
    public void start() {
        // setup drives the activity to resumed, and the idle that follows lets the pager attach
        // its fragments before any view lookup.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @Test
    public void startShowsTheListThenTheFormOnSwipe() {
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // With nothing stored, the list page shows its empty-list text.
        assertEquals(View.VISIBLE, main.findViewById(R.id.noDocuments).getVisibility());
        assertEquals(main.getString(R.string.nodocs), text(main, R.id.noDocuments));
        // The form fragment's views can only be looked up after switching to page 1 and draining
        // the looper.
        pager.setCurrentItem(1);
        idle();
        assertEquals(main.getString(R.string.titleHint), ((EditText) main.findViewById(R.id.title)).getHint());
    }

    @Test
    public void savePlainDocument() {
        save("Groceries", "milk\neggs");
        assertEquals(main.getString(R.string.documentSaved), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(main, R.id.title));
        assertEquals("", text(main, R.id.content));
        // A save returns the pager to the list page.
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        Document doc = stored().get(0);
        assertEquals("Groceries", doc.getTitle());
        assertEquals("milk\neggs", doc.getContent());
        // The expected hash is the SHA-256 of the row id, title, content and two values that are
        // null for a plain document, which concatenation writes as "null"; an id of 1 hashes the
        // text "1Groceriesmilk\neggsnullnull".
        assertEquals(StringCrypt.hash(doc.getDBId() + "Groceriesmilk\neggsnullnull"), db().getDocHash(doc.getDBId()));
        assertEquals("Groceries", text(row(0), R.id.docTitle));
    }

    @Test
    public void saveEncryptedDocument() throws Exception {
        // Encryption is chosen on the form before saving; a confirmed password shows a toast and
        // hides the button.
        type(main, R.id.content, "secret");
        click(main, R.id.encryptButton);
        fillEncryptDialog(main, "pw", "pw");
        assertEquals(main.getString(R.string.encrypted), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.encryptButton).getVisibility());
        click(main, R.id.saveButton);
        Document doc = stored().get(0);
        assertTrue(doc.isEncrypted());
        assertNotEquals("secret", doc.getContent());
        // The stored content is ciphertext, and decrypting it with the stored salt and IV and "pw"
        // gives back the typed text.
        assertEquals("secret", StringCrypt.decrypt(doc.getStringCryptoObject(), "pw"));
        // After a save the button is shown again for the next document.
        assertEquals(View.VISIBLE, main.findViewById(R.id.encryptButton).getVisibility());
        // Enter at the end of a field confirms like the button.
        click(main, R.id.encryptButton);
        type(dialog(main, "Set your password"), R.id.password, "pw2");
        type(dialog(main, "Set your password"), R.id.confirmPassword, "pw2\n");
        // Draining the looper lets the newline's confirmation run before the form is saved.
        idle();
        save("", "again");
        // Only pw2 is checked here, showing that the second password was applied to this save.
        assertEquals("again", StringCrypt.decrypt(stored().get(0).getStringCryptoObject(), "pw2"));
    }

    @Test
    public void encryptDialogMistakesLeaveTheDocumentPlain() {
        click(main, R.id.encryptButton);
        fillEncryptDialog(main, "", "");
        // Empty passwords close the dialog without any toast.
        assertNull(ShadowToast.getLatestToast());
        click(main, R.id.encryptButton);
        fillEncryptDialog(main, "one", "two");
        // Different passwords give a mismatch toast and leave the button visible, so the save
        // below stays plain.
        assertEquals(main.getString(R.string.passwordsDontMatch), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.encryptButton).getVisibility());
        save("t", "plain");
        assertFalse(stored().get(0).isEncrypted());
        assertEquals("plain", stored().get(0).getContent());
    }

    @Test
    public void browseListsNewestFirstWithIconsTitlesAndSnippets() {
        // 70 characters, so the snippet check shows it cut to 50 and shows that only the first
        // line is used.
        String longLine = "0123456789012345678901234567890123456789012345678901234567890123456789";
        save("", longLine + "\nsecond line");
        saveEncrypted("Locked", "hidden", "pw");
        assertEquals(View.GONE, main.findViewById(R.id.noDocuments).getVisibility());
        // The newest document is at the top; an encrypted one shows a fixed snippet and the lock
        // icon instead of its content.
        assertEquals("Locked", text(row(0), R.id.docTitle));
        assertEquals(main.getString(R.string.encrypted_snippet), text(row(0), R.id.docSnippet));
        assertEquals(R.drawable.lock, icon(row(0)));
        // An empty title is shown as the untitled placeholder.
        assertEquals(main.getString(R.string.untitled), text(row(1), R.id.docTitle));
        assertEquals(longLine.substring(0, 50), text(row(1), R.id.docSnippet));
        assertEquals(R.drawable.blank, icon(row(1)));
        save("Blank", "\n");
        // Content that is only a newline gives an empty snippet.
        assertEquals("", text(row(0), R.id.docSnippet));
    }

    @Test
    public void openAndEditPlainDocument() {
        save("Old", "old text");
        Intent request = tap(0);
        // With a default of true, this passes only if the extra is present and set to false.
        assertFalse(request.getBooleanExtra(DocumentListFragment.DOCUMENT_TAMPERED, true));
        ViewDocumentActivity view = open(request);
        assertEquals("old text", text(view, R.id.content));
        type(view, R.id.title, "New");
        type(view, R.id.content, "new text");
        // The edit goes back through the list's result handling before the list and database are
        // checked.
        saveAndReturn(view, request);
        assertEquals("New", text(row(0), R.id.docTitle));
        assertEquals("new text", stored().get(0).getContent());
        // The edited row's hash was rewritten along with it, since it is still not flagged.
        assertFalse(tap(0).getBooleanExtra(DocumentListFragment.DOCUMENT_TAMPERED, true));
    }

    @Test
    public void openAndEditEncryptedDocument() throws Exception {
        saveEncrypted("T", "first", "pw");
        Document before = stored().get(0);
        tapRow(0);
        // A wrong password gives a toast and starts no activity.
        fillDecryptDialog(main, "wrong");
        assertEquals(main.getString(R.string.decryptionFailed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        tapRow(0);
        // A newline at the end of the password field confirms the decrypt dialog as well.
        type(dialog(main, "Enter your password"), R.id.password, "pw\n");
        idle();
        // getNextStartedActivity consumed this intent, so a fresh tap is needed for the request
        // used to save.
        assertEquals("first", text(open(shadowOf(main).getNextStartedActivity()), R.id.content));
        Intent request = tap(0, "pw");
        ViewDocumentActivity view = open(request);
        assertEquals("first", text(view, R.id.content));
        type(view, R.id.content, "second");
        saveAndReturn(view, request);
        Document after = stored().get(0);
        assertTrue(after.isEncrypted());
        // The salt and IV are read before and after the re-save of the edited document.
        assertNotEquals(before.getSalt(), after.getSalt());
        assertNotEquals(before.getIV(), after.getIV());
        assertEquals("second", StringCrypt.decrypt(after.getStringCryptoObject(), "pw"));
    }

    @Test
    public void addEncryptionWhileViewing() throws Exception {
        save("T", "text");
        Intent request = tap(0);
        ViewDocumentActivity view = open(request);
        click(view, R.id.encryptButton);
        fillEncryptDialog(view, "pw", "pw");
        // Once encryption is set while viewing, the same button offers to remove it.
        assertEquals(view.getString(R.string.removeEncryption), text(view, R.id.encryptButton));
        saveAndReturn(view, request);
        Document doc = stored().get(0);
        assertTrue(doc.isEncrypted());
        assertEquals("text", StringCrypt.decrypt(doc.getStringCryptoObject(), "pw"));
    }

    @Test
    public void removeEncryptionWhileViewingNeedsThePassword() {
        saveEncrypted("T", "text", "pw");
        Intent request = tap(0, "pw");
        ViewDocumentActivity view = open(request);
        click(view, R.id.encryptButton);
        // Removal asks for the current password; a wrong one keeps the document encrypted and the
        // label unchanged.
        fillDecryptDialog(view, "wrong");
        assertEquals(view.getString(R.string.decryptionFailed), ShadowToast.getTextOfLatestToast());
        assertEquals(view.getString(R.string.removeEncryption), text(view, R.id.encryptButton));
        click(view, R.id.encryptButton);
        fillDecryptDialog(view, "pw");
        assertEquals(view.getString(R.string.encrypt), text(view, R.id.encryptButton));
        saveAndReturn(view, request);
        assertFalse(stored().get(0).isEncrypted());
        assertEquals("text", stored().get(0).getContent());
        // After the save, the list snippet shows the plain content again.
        assertEquals("text", text(row(0), R.id.docSnippet));
    }

    @Test
    public void sharePlainAndEncryptedDocuments() {
        save("Plain", "shared text");
        // Share on a plain row starts a chooser wrapping a text/plain ACTION_SEND with the title
        // as subject and the content as text.
        Intent send = chooserTarget(longPress(0, "Share"));
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Plain", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("shared text", send.getStringExtra(Intent.EXTRA_TEXT));

        saveEncrypted("Secret", "hidden text", "pw");
        // Share on an encrypted row starts nothing until the password is given.
        assertNull(longPress(0, "Share"));
        fillDecryptDialog(main, "wrong");
        assertEquals(main.getString(R.string.decryptionFailed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        // The intent returned here is ignored; the share starts only after the dialog below is
        // confirmed.
        longPress(0, "Share");
        fillDecryptDialog(main, "pw");
        send = chooserTarget(shadowOf(main).getNextStartedActivity());
        assertEquals("Secret", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("hidden text", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deleteAsksFirst() {
        save("Keep", "a");
        longPress(0, "Delete");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.deleteConfirm), shadowOf(confirm).getMessage());
        // The negative button cancels, and the document stays.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, stored().size());
        int id = stored().get(0).getDBId();
        longPress(0, "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(main.getString(R.string.documentDeleted), ShadowToast.getTextOfLatestToast());
        assertEquals(0, stored().size());
        // Deleting also removes the document's row in doc_hashes, found by fk_id.
        assertEquals(0, db().getReadableDatabase().rawQuery("SELECT * FROM doc_hashes WHERE fk_id = ?",
                new String[] {String.valueOf(id)}).getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.noDocuments).getVisibility());
    }

    @Test
    public void tamperedRowWarnsAndStillOpens() {
        save("T", "original");
        // The content is changed directly in the table without updating its hash, and a new
        // activity reloads the list from the database.
        db().getWritableDatabase().execSQL("UPDATE documents SET content = ?", new Object[] {"changed"});
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Intent request = tap(0);
        // The default of false means this passes only when the list marks the row as tampered.
        assertTrue(request.getBooleanExtra(DocumentListFragment.DOCUMENT_TAMPERED, false));
        ViewDocumentActivity view = open(request);
        // The view opens with the mismatch alert, yet still shows the changed content.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(view.getString(R.string.hashMismatch), shadowOf(alert).getMessage());
        assertEquals("changed", text(view, R.id.content));
    }

    // The user's steps.

    private static void idle() {
        // Runs the work posted to the main looper, such as fragment transactions, dialog display
        // and list refreshes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the field's text without clicking anything; a trailing newline is how the tests press
     * Enter.
     */
    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * Each click is followed by draining the looper so its effects are visible to the next step.
     */
    private static void click(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Both fields are always set, so text left from an earlier save or test step is overwritten.
     */
    private void save(String title, String content) {
        type(main, R.id.title, title);
        type(main, R.id.content, content);
        click(main, R.id.saveButton);
    }

    /**
     * Encryption has to be confirmed on the form before Save for the password to apply to this
     * document.
     */
    private void saveEncrypted(String title, String content, String password) {
        click(main, R.id.encryptButton);
        fillEncryptDialog(main, password, password);
        save(title, content);
    }

    private static Dialog dialog(FragmentActivity activity, String tag) {
        // Dialogs are looked up by their fragment tag and reached through their DialogFragment.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void fillEncryptDialog(FragmentActivity activity, String password, String confirm) {
        Dialog dialog = dialog(activity, "Set your password");
        type(dialog, R.id.password, password);
        type(dialog, R.id.confirmPassword, confirm);
        // The dialog is confirmed through its button instead of a newline.
        dialog.findViewById(R.id.confirmEncrypt).performClick();
        idle();
    }

    private static void fillDecryptDialog(FragmentActivity activity, String password) {
        Dialog dialog = dialog(activity, "Enter your password");
        type(dialog, R.id.password, password);
        dialog.findViewById(R.id.confirmDecrypt).performClick();
        idle();
    }

    private View row(int position) {
        // Row views are the list's laid-out children, so position 0 is the top row shown.
        return ((ListView) main.findViewById(R.id.docList)).getChildAt(position);
    }

    private void tapRow(int position) {
        ListView list = (ListView) main.findViewById(R.id.docList);
        // Passes the row view, its position and its item id as a real tap would.
        list.performItemClick(row(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Taps a plain row and returns the intent that opens it. */
    private Intent tap(int position) {
        tapRow(position);
        // Returns and removes the most recent started intent, or null if none was started.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Taps an encrypted row, gives the password and returns the intent that opens it. */
    private Intent tap(int position, String password) {
        tapRow(position);
        fillDecryptDialog(main, password);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Long-presses a row, picks the context menu entry and returns any activity started. */
    private Intent longPress(int position, String entry) {
        // performLongClick returns true only if something handled the press, such as the row's
        // context menu.
        assertTrue(row(position).performLongClick());
        idle();
        // The context menu appears as an AlertDialog whose items are matched by their label text.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (entry.equals(String.valueOf(items.getItemAtPosition(i)))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        idle();
        // This can be null, as when Share on an encrypted row waits for a password.
        return shadowOf(main).getNextStartedActivity();
    }

    private static Intent chooserTarget(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The ACTION_SEND intent is carried inside the chooser under EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static ViewDocumentActivity open(Intent request) {
        // Builds the view activity with the request intent, as if the list had started it.
        ViewDocumentActivity view = Robolectric.buildActivity(ViewDocumentActivity.class, request).setup().get();
        idle();
        return view;
    }

    /** Presses Save in the document view and hands its result back to the list, as Android does. */
    private void saveAndReturn(ViewDocumentActivity view, Intent request) {
        click(view, R.id.saveButton);
        // Save must finish the view; its result code and intent are then delivered to the list
        // with the original request, so the list's result handling sees the matching request.
        assertTrue(view.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
        idle();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // Gives the resource id the icon drawable was created from, compared against
        // R.drawable.lock and R.drawable.blank.
        return shadowOf(((ImageView) row.findViewById(R.id.lockIcon)).getDrawable()).getCreatedFromResId();
    }

    private LockitDatabase db() {
        // A new helper is opened on each call over the app's database.
        return new LockitDatabase(main);
    }

    private List<Document> stored() {
        List<Document> docs = db().getAllDocuments();
        // Sorting by Document's own order is what lets index 0 line up with the top list row.
        java.util.Collections.sort(docs);
        return docs;
    }
}
