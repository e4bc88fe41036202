package com.alvoza.lockit.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alvoza.lockit.models.Document;

import java.util.ArrayList;

/**
 * Stores documents along with one hash row per document in doc_hashes, keyed by the document id.
 */
public class LockitDatabase extends SQLiteOpenHelper {

    /**
     * Raising this calls onUpgrade, which makes no schema changes.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "Lockit";
    
    private static final String DOC_TABLE_NAME         = "documents";
    private static final String DOC_TABLE_ID_COLUMN    = "id"; // INTEGER
    private static final String DOC_TABLE_TITLE_COLUMN = "title"; // TEXT
    private static final String DOC_TABLE_CONTENT_COLUMN = "content"; // TEXT
    private static final String DOC_TABLE_ENCRYPTED_COLUMN = "encrypted"; // INTEGER
    private static final String DOC_TABLE_SALT_COLUMN = "salt"; // TEXT
    private static final String DOC_TABLE_IV_COLUMN = "iv"; // TEXT
    
    private static final String DOCHASH_TABLE_NAME     = "doc_hashes";
    private static final String DOCHASH_TABLE_FKID_COLUMN    = "fk_id"; // INTEGER
    private static final String DOCHASH_TABLE_HASH_COLUMN    = "hash"; // TEXT
    
    public LockitDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create the table for docs
        String CREATE_DOC_TABLE = "CREATE TABLE " + DOC_TABLE_NAME + "(" 
                + DOC_TABLE_ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + DOC_TABLE_TITLE_COLUMN + " TEXT,"
                + DOC_TABLE_CONTENT_COLUMN + " TEXT,"
                + DOC_TABLE_ENCRYPTED_COLUMN + " INTEGER,"
                + DOC_TABLE_SALT_COLUMN + " TEXT,"
                + DOC_TABLE_IV_COLUMN + " TEXT"
                + ")";
        
        // Create the table for hashes
        String CREATE_DOCHASH_TABLE = "CREATE TABLE " + DOCHASH_TABLE_NAME+ "(" 
                + DOCHASH_TABLE_FKID_COLUMN + " INTEGER PRIMARY KEY NOT NULL,"
                + DOCHASH_TABLE_HASH_COLUMN + " TEXT"
                + ")";
        
        // Create tables
        db.execSQL(CREATE_DOC_TABLE);
        // fk_id is the primary key, so each document has at most one hash row. A duplicate insert
        // returns -1 instead of adding a second row.
        db.execSQL(CREATE_DOCHASH_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Adds a new document to the database.
     * @param doc The document to save.
     * @return The row id of the inserted row.
     */
    public int addDocument(Document doc) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues docValues = new ContentValues();
        docValues.put(DOC_TABLE_TITLE_COLUMN, doc.getTitle());
        docValues.put(DOC_TABLE_CONTENT_COLUMN, doc.getContent());
        docValues.put(DOC_TABLE_ENCRYPTED_COLUMN, doc.isEncrypted() ? 1 : 0);
        docValues.put(DOC_TABLE_SALT_COLUMN, doc.getSalt());
        docValues.put(DOC_TABLE_IV_COLUMN, doc.getIV());
        // last_insert_rowid() on this same connection returns the id just assigned. It must be
        // read before saveHash, because the hash includes the id.
        db.insert(DOC_TABLE_NAME, null, docValues);
        
        // Get id
        String CHECK_ID = "SELECT last_insert_rowid()";
        Cursor cursor = db.rawQuery(CHECK_ID, null);
        cursor.moveToFirst();
        int id = cursor.getInt(0);
        cursor.close();
        
        // Save hash
        saveHash(db, doc, id);
        
        // Every public method opens its own connection and closes it before returning.
        db.close();

        return id;
    }

    /**
     * Updates an existing document in the database. 
     * @param doc The document to update.
     */
    public void updateDocument(Document doc) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues docValues = new ContentValues();
        docValues.put(DOC_TABLE_TITLE_COLUMN, doc.getTitle());
        docValues.put(DOC_TABLE_CONTENT_COLUMN, doc.getContent());
        docValues.put(DOC_TABLE_ENCRYPTED_COLUMN, doc.isEncrypted() ? 1 : 0);
        docValues.put(DOC_TABLE_SALT_COLUMN, doc.getSalt());
        docValues.put(DOC_TABLE_IV_COLUMN, doc.getIV());
        // Only the row whose id equals doc.getDBId() is changed. A document that was never stored
        // matches no row.
        db.update(DOC_TABLE_NAME, docValues, DOC_TABLE_ID_COLUMN + " = " + doc.getDBId(),
                null);
        
        // Update hash
        updateHash(db, doc, doc.getDBId());
        
        db.close();
    }

    /**
     * Delete a document.
     * @param id The doc id.
     */
    public void deleteDocument(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        String DELETE_DOC = "DELETE FROM " + DOC_TABLE_NAME + " WHERE " + DOC_TABLE_ID_COLUMN + " = " + id;
        String DELETE_DOCHASH = "DELETE FROM " + DOCHASH_TABLE_NAME + " WHERE " + DOCHASH_TABLE_FKID_COLUMN + " = " + id;
        
        // Delete both records
        db.execSQL(DELETE_DOC);
        // No foreign key is declared, so both deletes run independently and their order does not
        // matter.
        db.execSQL(DELETE_DOCHASH);
        
        db.close();
    }

    /**
     * Retrieves all documents stored in the database.
     * @return The saved documents.
     */
    public ArrayList<Document> getAllDocuments() {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<Document> docs = new ArrayList<Document>();
        
        // Generate the query to read from the database
        String selectAllDocsQuery = "SELECT * FROM " + DOC_TABLE_NAME;
        Cursor cursor = db.rawQuery(selectAllDocsQuery, null);
        
        // Loop through all rows and add to list
        if (cursor.moveToFirst()) {
            do {
                // These indexes follow the column order in CREATE TABLE: id, title, content,
                // encrypted, salt, iv. Reordering the columns would break this.
                int id = cursor.getInt(0);
                String title = cursor.getString(1);
                String content = cursor.getString(2);
                int encrypted = cursor.getInt(3);
                String salt = cursor.getString(4);
                String iv = cursor.getString(5);
                
                // Only a stored 1 counts as encrypted; any other value reads as false.
                Document doc = new Document(title, content, encrypted == 1 ? true : false);
                doc.setSalt(salt);
                doc.setIV(iv);
                doc.setDbId(id);
                
                docs.add(doc);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        
        return docs;
    }
    
    /**
     * Retrieves the hash of a document. 
     * @param id The doc id.
     * @return The hash of the document.
     */
    public String getDocHash(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        String SELECT_HASH = "SELECT " + DOCHASH_TABLE_HASH_COLUMN + " FROM " + DOCHASH_TABLE_NAME + " WHERE " + DOCHASH_TABLE_FKID_COLUMN + " = " + id;
        
        // Read from the database
        Cursor cursor = db.rawQuery(SELECT_HASH, null);
        // Expects exactly one hash row for the id. With none, getString(0) throws because the
        // cursor has no row.
        cursor.moveToFirst();
        
        String hash = cursor.getString(0);
        cursor.close();
        
        db.close();
        
        return hash;
    }
    
    /**
     * Saves a hash to the database.
     * @param db The database.
     * @param doc The document.
     * @param id The doc id.
     */
    private void saveHash(SQLiteDatabase db, Document doc, int id) {
        // Generate hash
        StringBuilder sb = new StringBuilder();
        // The fields are concatenated with no separator, and a null salt or iv appends "null". For
        // example, id 7, title "a", content "b", unencrypted gives "7abnullnull".
        sb.append(id);
        sb.append(doc.getTitle());
        sb.append(doc.getContent());
        sb.append(doc.getSalt());
        sb.append(doc.getIV());
        
        String hash = StringCrypt.hash(sb.toString());
        
        ContentValues hashValue = new ContentValues();
        hashValue.put(DOCHASH_TABLE_FKID_COLUMN, id);
        hashValue.put(DOCHASH_TABLE_HASH_COLUMN, hash);
        db.insert(DOCHASH_TABLE_NAME, null, hashValue);
    }
    
    /**
     * Updates a hash of the database.
     * @param db The database.
     * @param doc The document.
     * @param id The doc id.
     */
    private void updateHash(SQLiteDatabase db, Document doc, int id) {
        // Generate hash
        StringBuilder sb = new StringBuilder();
        // This must use the same fields in the same order as saveHash, or stored hashes will stop
        // matching.
        sb.append(id);
        sb.append(doc.getTitle());
        sb.append(doc.getContent());
        sb.append(doc.getSalt());
        sb.append(doc.getIV());
        
        String hash = StringCrypt.hash(sb.toString());
        
        ContentValues hashValue = new ContentValues();
        hashValue.put(DOCHASH_TABLE_HASH_COLUMN, hash);
        // This only updates an existing row; if a document has no hash row, nothing is added.
        db.update(DOCHASH_TABLE_NAME, hashValue, DOCHASH_TABLE_FKID_COLUMN + " = " + doc.getDBId(), null);
    }
}
