/*
 * Holds one note's title and text plus, when it is encrypted, the Base64 salt and IV that go with
 * it. It moves that state to and from JSON and builds a StringCrypt.StringCryptObject from it. The
 * encrypted flag is kept as 1 or 0 so it matches the integer written to JSON. Salt and IV only
 * travel through JSON when the flag is 1, and compareTo orders documents by database id, highest
 * first.
 */
package com.alvoza.lockit.models;

import android.util.Base64;

import com.alvoza.lockit.util.StringCrypt;

import org.json.JSONException;
import org.json.JSONObject;

public class Document implements Comparable<Document> {
    public static final String DB_ID      = "db_id";
    public static final String TITLE      = "title";
    public static final String CONTENT    = "content";
    public static final String ENCRYPTED  = "encrypted";
    public static final String SALT       = "salt";
    public static final String IV         = "iv";

    private int dbId;
    private String title;
    private String content;
    private int encrypted;
    private String salt;
    private String iv;

    /**
     * Leaves dbId at 0 and salt and IV null; callers set them afterwards.
     */
    public Document(String tit, String con, boolean enc) {
        title = tit;
        content = con;
        encrypted = enc ? 1 : 0;
    }

    public Document(JSONObject json) {
        fromJSON(json);
    }

    public Document(Document doc) {
        dbId = doc.getDBId();
        title = doc.getTitle();
        content = doc.getContent();
        encrypted = doc.isEncrypted() ? 1 : 0;
        salt = doc.getSalt();
        iv = doc.getIV();
    }

    public int getDBId() {
        return dbId;
    }

    public void setDbId(int id) {
        dbId = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String tit) {
        title = tit;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String con) {
        content = con;
    }

    public boolean isEncrypted() {
        return encrypted == 1;
    }

    public void setEncrypted(boolean enc) {
        encrypted = enc ? 1 : 0;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String s) {
        salt = s;
    }

    public String getIV() {
        return iv;
    }

    public void setIV(String i) {
        iv = i;
    }

    /**
     * Expects content, salt and IV all to be Base64 text, as they are for an encrypted document,
     * and decodes each into raw bytes for StringCrypt.
     */
    public StringCrypt.StringCryptObject getStringCryptoObject() {
        return new StringCrypt.StringCryptObject(Base64.decode(content, Base64.DEFAULT),
                                     Base64.decode(salt, Base64.DEFAULT),
                                     Base64.decode(iv, Base64.DEFAULT));
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put(DB_ID, dbId);
            json.put(TITLE, title);
            json.put(CONTENT, content);
            json.put(ENCRYPTED, encrypted);
            if (encrypted == 1) {
                json.put(SALT, salt);
                json.put(IV, iv);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * A missing or wrong-typed key throws JSONException, which is printed and swallowed. Fields
     * read before the failure keep their new values and later ones keep their old values. Salt and
     * IV are left untouched when the flag is not 1.
     */
    public void fromJSON(JSONObject json) {
        try {
            dbId = json.getInt(DB_ID);
            title = json.getString(TITLE);
            content = json.getString(CONTENT);
            encrypted = json.getInt(ENCRYPTED);
            if (encrypted == 1) {
                salt = json.getString(SALT);
                iv = json.getString(IV);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int compareTo(Document otherDoc) {
        // The order is reversed: ids 3 and 5 give 3.compareTo(5) = 1, so sorting puts 5 first.
        if (dbId < otherDoc.getDBId()) {
            return 1;
        } else if (dbId > otherDoc.getDBId()) {
            return -1;
        } else {
            return 0;
        }
    }
}
