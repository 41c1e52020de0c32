/*
 * Stores the app's users, certificate records and document metadata in one SQLite database with
 * three tables, and maps rows to and from User, Cert and Documento objects. Documents rows carry a
 * userId, so most list queries filter by owner. Users rows point at a Cert row through certId, and
 * the user readers chain into retrieveCertificato to attach that certificate. Most methods reach
 * the helper's shared connection through getReadableDatabase or getWritableDatabase and close it
 * before returning, so each call stands alone and the next call opens the connection again.
 * Reading rows by position depends on the DatabaseInfo index constants following the column order
 * of the create statements.
 */
package com.lorbetra.esignapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lorbetra.esignapp.entity.Cert;
import com.lorbetra.esignapp.entity.Documento;
import com.lorbetra.esignapp.entity.User;
import com.lorbetra.esignapp.utility.Utils;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper
{

	private static String TAG = DatabaseHelper.class.getSimpleName();

	// Database version
	private static final int DATABASE_VERSION = 2;

	// Database name
	private static final String DATABASE_NAME = "LorbetraDb";

	// Database table create statement
	public static final String DATABASE_CREATE_CERTS =
			"create table Cert ( " +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
					"alias text, " +
					"actalis_alias text, " +
					"common_name text, " +
					"selected_url text, " +
					"userId text," +
					"UNIQUE(alias,actalis_alias,common_name,selected_url,userId)" +
					");";

	/**
	 * UNIQUE(username) ON CONFLICT ABORT makes a second insert of the same username fail, which
	 * insertUser reports as -2. certId stays NULL until impostaCertificatoUtente writes it, and
	 * the user readers treat any value of 0 or less as no certificate.
	 */
	public static final String DATABASE_CREATE_USERS =
			"create table Users ( " +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
					"username text not null," +
					"password text not null, " +
					"logged int default 0," +
					"credentialSaved int default 0, " +
					"push int default 1, " +
					"clearDownloads int default 0," +
					"certId INTEGER, " +
					"FOREIGN KEY(certId) REFERENCES Cert(_id), " +
					"UNIQUE(username) ON CONFLICT ABORT);";

	/**
	 * Boolean flags are stored as int 0 or 1, defaulting to 0, and size and date as long.
	 * UNIQUE(name, path, userId) lets the same file name exist at different paths or for different
	 * users, and insertDocument turns a violation into -2. Queries that select "*" rely on this
	 * column order matching the DATABASE_INFO DOCUMENTS_* indexes.
	 */
	public static final String DATABASE_CREATE_DOCUMENTS =
			"create table Documents ( " +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
					"name text not null," +
					"path text not null, " +
					"size long not null, " +
					"firmato int default 0," +
					"dataUltimaModifica long not null, " +
					"marcato int default 0, " +
					"verificato int default 0," +
					"tipoFirma text, " +
					"downloadRemoto int default 0, " +
					"googleCloudDocument int default 0, " +
					"cestinato int default 0," +
					"mimetype text, " +
					"selected int default 0, " +
					"userId INTEGER, " +
					" FOREIGN KEY(userId) REFERENCES Users(_id) ON DELETE CASCADE," +
					"UNIQUE(name, path, userId) ON CONFLICT ABORT);";



	public DatabaseHelper(Context context)
	{
		// A null CursorFactory selects the default cursor. Raising DATABASE_VERSION makes
		// SQLiteOpenHelper call onUpgrade the next time an existing file is opened.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Runs only when the database file does not exist yet. Users is created before the Cert
		// table it references, which SQLite accepts because a REFERENCES target is looked up only
		// when the constraint is checked.
		db.execSQL(DATABASE_CREATE_USERS);
		db.execSQL(DATABASE_CREATE_CERTS);
		db.execSQL(DATABASE_CREATE_DOCUMENTS);
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Only logs, so existing tables and rows are left as they are. onCreate is not rerun for
		// an existing file, so a column or table added to the create statements reaches upgraded
		// installs only through statements placed in this method.
		Log.w(DatabaseHelper.class.getName(), "Upgrading database from version " + oldVersion + " to "+ newVersion + ", save old data");

	}


	/**UPDATE **/
	public boolean updateDocument(Documento item)
	{
		// Rewrites every stored field of the row whose _id equals item.getId(), except userId, so
		// ownership never changes here.
		ContentValues values = new ContentValues();
		values.put("name", item.getNameDocument());
		values.put("path", item.getPathDocument());
		values.put("size", item.getSizeDocument());
		values.put("firmato", item.isFirmato() ? 1 : 0);
		values.put("dataUltimaModifica", item.getDataUltimaModifica());
		values.put("marcato", item.isMarcato() ? 1 : 0);
		values.put("verificato", item.isVerificato() ? 1 : 0);
		values.put("tipoFirma", item.getTipoFirma());
		values.put("downloadRemoto", item.isRemoto() ? 1 : 0);
		values.put("googleCloudDocument", item.isGoogleCloudDocument() ? 1 : 0);
		values.put("cestinato",item.isCestinato() ? 1 : 0);
		values.put("mimetype",item.getMimeType());
		values.put("selected",item.isSelected() ? 1 : 0);

		// The update and the close use two getWritableDatabase calls, but the helper returns its
		// one cached connection, so the close ends the connection the update used. The result is
		// true only when exactly one row changed; an id with no row gives 0 and false.
		int rowsAffected = getWritableDatabase().update("Documents", values, "_id=?", new String[] {String.valueOf(item.getId())});
		getWritableDatabase().close();
		return rowsAffected == 1;
	}




	/**INSERTS **/
	public int insertDocument(Documento documento) {
		// Returns the new row's _id on success, -2 when (name, path, userId) already exists, and
		// -1 on any other insert failure or when reading the new id fails. insertOrThrow throws
		// rather than returning -1, so real failures arrive in the catch block.
		Log.d(TAG, "insertDocument(): "+ documento.getNameDocument() );
		long idFile;

		String[] allColumns =
				{
						"_id",
						"name",
						"path",
						"size",
						"firmato",
						"dataUltimaModifica",
						"marcato",
						"verificato",
						"tipoFirma",
						"downloadRemoto",
						"googleCloudDocument",
						"cestinato",
						"mimetype",
						"selected"
				};

		ContentValues values = new ContentValues();
		values.put("name", documento.getNameDocument());
		values.put("path", documento.getPathDocument());
		values.put("size", documento.getSizeDocument());
		values.put("firmato", documento.isFirmato() ? 1 : 0);
		values.put("dataUltimaModifica", documento.getDataUltimaModifica());
		values.put("marcato", documento.isMarcato() ? 1 : 0);
		values.put("verificato", documento.isVerificato() ? 1 : 0);
		values.put("tipoFirma", documento.getTipoFirma());
		values.put("downloadRemoto", documento.isRemoto() ? 1 : 0);
		values.put("googleCloudDocument", documento.isGoogleCloudDocument() ? 1 : 0);
		values.put("cestinato", documento.isCestinato() ? 1 : 0);
		values.put("mimetype",documento.getMimeType());
		values.put("selected", documento.isSelected() ? 1 : 0);
		// userId is written only here, at insert time.
		values.put("userId", documento.getUserId());

		Cursor cursor = getReadableDatabase().query("Documents",
				allColumns, null,
				null, null,
				null, null);
		cursor.close();
		try
		{
			idFile = getWritableDatabase().insertOrThrow("Documents", null, values);

			if (idFile < 0)
			{
				Log.d(TAG, "insertDocument: la insert ha restituito: " + idFile);
				getWritableDatabase().close();
				return 1;
			}

		}catch (Exception e)
		{
			e.printStackTrace();
			Log.e(TAG, "insertDocument: la insert ha restituito: " + e.getMessage());
			// A constraint violation surfaces as an exception whose message carries SQLite's
			// "UNIQUE constraint failed" text, and that substring is what tells a duplicate (name,
			// path, userId) apart from any other failure.
			if(e.getMessage().contains("UNIQUE constraint failed"))
			{
				return -2;
			}
			else
				return -1;

		}
		Log.d(TAG, "insertDocument: la insert ha restituito: " + idFile);
		// The id is read back by listing every _id in ascending order and taking the last one.
		// With AUTOINCREMENT a new row always gets an id larger than any already in the table, so
		// after inserting into a table holding ids 3 and 7, the last entry is the new row's id.
		cursor = getReadableDatabase().query("Documents",
				new String[] { "_id" }, null,
				null, null,
				null, "_id");

		if(cursor != null) {
			// ordered by _id, the last inserted record is "cursor.getCount()-1"
			cursor.moveToLast();
			try
			{
				int id = cursor.getInt(0);
				cursor.close();
				getReadableDatabase().close();
				return id;
			} catch (SQLiteException e)
			{
				e.printStackTrace();
				return -1;
			}

		}
		else{
			getReadableDatabase().close();
			return (int) idFile;
		}
	}



	/*****RETRIEVE SINGLE*****/
	public Documento retrieveDocument(int id, String nameDocument, String pathDocument, int idUser){

		// There are two lookup modes. With both nameDocument and pathDocument non-null, the row is
		// found by the unique (name, path, userId) key and id is ignored; otherwise it is found by
		// _id alone and idUser is ignored. Returns null when nothing matches. Only the cursor is
		// closed; the database stays open.
		Documento documento = new Documento();


		String[] allColumns =
				{
						"_id",
						"name",
						"path",
						"size",
						"firmato",
						"dataUltimaModifica",
						"marcato",
						"verificato",
						"tipoFirma",
						"downloadRemoto",
						"googleCloudDocument",
						"cestinato",
						"mimetype",
						"selected",
						"userId"
				};
		String where;
		String[] listIds;
		Cursor cursor;
		//Nome File e path non nulli
		if(nameDocument!= null && pathDocument!=null)
		{
			listIds = new String[3];
			listIds[0] = nameDocument;
			listIds[1] = pathDocument;
			// The int becomes a text argument. Because userId has INTEGER affinity, SQLite
			// converts the text before comparing, so "5" matches a stored 5.
			listIds[2] = idUser+"";
			where = "name =? AND path =? AND userId =?";
			cursor = getReadableDatabase().query("Documents",
					allColumns, where,
					listIds, null,
					null, null);
		}
		else
		{
			listIds = new String[1];
			listIds[0] = id+"";
			where = "_id =?";

			cursor = getReadableDatabase().query("Documents",
					allColumns, where,
					listIds, null,
					null, null);
		}


		if(cursor != null && cursor.getCount() != 0 )
		{
			// Only the first row is mapped; both the name/path/userId key and the _id key allow at
			// most one row.
			cursor.moveToFirst();

			// The same index constants work for this explicit projection and for the "*" queries
			// further down, because allColumns lists the columns in table order.
			documento.setId(cursor.getInt(DatabaseInfo.DOCUMENTS_ID_COLUMN));
			documento.setGoogleCloudDocument(cursor.getInt(DatabaseInfo.DOCUMENTS_GOOGLE_COLUMN)!=0);
			documento.setPathDocument(cursor.getString(DatabaseInfo.DOCUMENTS_PATH_COLUMN));
			documento.setSizeDocument(cursor.getLong(DatabaseInfo.DOCUMENTS_SIZE_COLUMN));
			documento.setDataUltimaModifica(cursor.getLong(DatabaseInfo.DOCUMENTS_DATA_COLUMN));
			documento.setNameDocument(cursor.getString(DatabaseInfo.DOCUMENTS_NAME_COLUMN));
			documento.setFirmato(cursor.getInt(DatabaseInfo.DOCUMENTS_FIRMATO_COLUMN)!=0);
			documento.setMarcato(cursor.getInt(DatabaseInfo.DOCUMENTS_MARCATO_COLUMN)!=0);
			documento.setVerificato(cursor.getInt(DatabaseInfo.DOCUMENTS_VERIFICATO_COLUMN)!=0);
			documento.setTipoFirma(cursor.getString(DatabaseInfo.DOCUMENTS_TIPOFIRMA_COLUMN));
			documento.setRemoto(cursor.getInt(DatabaseInfo.DOCUMENTS_REMOTO_COLUMN)!=0);
			documento.setCestinato(cursor.getInt(DatabaseInfo.DOCUMENTS_CESTINATO_COLUMN)!=0);
			documento.setMimeType(cursor.getString(DatabaseInfo.DOCUMENTS_MIMETYPE_COLUMN));
			documento.setSelected(cursor.getInt(DatabaseInfo.DOCUMENTS_SELECTED_COLUMN)!=0);
			documento.setUserId(cursor.getInt(DatabaseInfo.DOCUMENTS_USER_ID_COLUMN));
			cursor.close();
			return documento;
		}
		cursor.close();
		return null;
	}

	/**RETRIEVE LISTS**/
	//tutti i documenti selezionati
	public List<Documento> retrieveAllSelectedDocuments(List<Integer> listIdSelected ) {

		String[] allColumns =
				{
						"_id",
						"name",
						"path",
						"size",
						"firmato",
						"dataUltimaModifica",
						"marcato",
						"verificato",
						"tipoFirma",
						"downloadRemoto",
						"googleCloudDocument",
						"cestinato",
						"mimetype",
						"selected",
						"userId"
				};


		// Rows are chosen by their _id appearing in listIdSelected; the selected column plays no
		// part in the filter. The clause from Utils.getQueryIn must contain exactly
		// listIdSelected.size() placeholders, bound in the order of listaWhere.
		String where = Utils.getQueryIn(listIdSelected.size());
		String listaWhere[] = new String[listIdSelected.size()];
		for (int i = 0; i < listIdSelected.size(); i++)
			listaWhere[i] = String.valueOf(listIdSelected.get(i));
		Cursor cursor = getReadableDatabase().query("Documents",
				allColumns,
				where,
				listaWhere, null,
				null, null);

		if(cursor != null ) {

			List<Documento> lista = new ArrayList<>();

			// The cursor starts before the first row, so moveToNext visits each row once. An empty
			// result ends the loop at once and returns an empty list, not null.
			while (cursor.moveToNext()) {

				try {
					Documento documento = new Documento();
					documento.setRemoto(cursor.getInt(DatabaseInfo.DOCUMENTS_REMOTO_COLUMN)!=0);
					documento.setId(cursor.getInt(DatabaseInfo.DOCUMENTS_ID_COLUMN));
					documento.setPathDocument(cursor.getString(DatabaseInfo.DOCUMENTS_PATH_COLUMN));
					documento.setSizeDocument(cursor.getLong(DatabaseInfo.DOCUMENTS_SIZE_COLUMN));
					documento.setDataUltimaModifica(cursor.getLong(DatabaseInfo.DOCUMENTS_DATA_COLUMN));
					documento.setNameDocument(cursor.getString(DatabaseInfo.DOCUMENTS_NAME_COLUMN));
					documento.setFirmato(cursor.getInt(DatabaseInfo.DOCUMENTS_FIRMATO_COLUMN)!=0);
					documento.setMarcato(cursor.getInt(DatabaseInfo.DOCUMENTS_MARCATO_COLUMN)!=0);
					documento.setVerificato(cursor.getInt(DatabaseInfo.DOCUMENTS_VERIFICATO_COLUMN)!=0);
					documento.setTipoFirma(cursor.getString(DatabaseInfo.DOCUMENTS_TIPOFIRMA_COLUMN));
					documento.setGoogleCloudDocument(cursor.getInt(DatabaseInfo.DOCUMENTS_GOOGLE_COLUMN)!=0);
					documento.setCestinato(cursor.getInt(DatabaseInfo.DOCUMENTS_CESTINATO_COLUMN)!=0);
					documento.setMimeType(cursor.getString(DatabaseInfo.DOCUMENTS_MIMETYPE_COLUMN));
					documento.setSelected(cursor.getInt(DatabaseInfo.DOCUMENTS_SELECTED_COLUMN)!=0);
					documento.setUserId(cursor.getInt(DatabaseInfo.DOCUMENTS_USER_ID_COLUMN));
					lista.add(documento);
					Log.d(TAG,"retrieveAllSelectedDocuments(): trovato " + documento.getNameDocument() + ", id: " + documento.getId() + " selected: " + documento.isSelected());
				}catch (SQLiteException e)
				{
					// A read error stops the loop, and the documents mapped so far are still
					// returned.
					e.printStackTrace();
					break;
				}
			}
			cursor.close();
			getReadableDatabase().close();
			return lista;
		}
		getReadableDatabase().close();
		return null;
	}



	//Tutti i documenti presenti nel cestino
	public List<Documento> recuperaDocumentiCestinati(int idUser) {

		String[] allColumns =
				{
						"*"
				};

		// Returns one user's trashed documents, meaning rows with cestinato = 1, whether local or
		// remote and whether selected or not. The "*" projection relies on table column order for
		// the DatabaseInfo indexes.
		String selection = "cestinato = 1 ";
		selection += " AND userId = ?";
		String [] selectionArgs = new String[1];
		selectionArgs[0] = ""+ idUser;

		Cursor cursor = getReadableDatabase().query("Documents",
				allColumns,
				selection,
				selectionArgs, null,
				null, null);

		if(cursor != null ) {

			List<Documento> lista = new ArrayList<>();

			while (cursor.moveToNext()) {

				try {
					Documento documento = new Documento();
					documento.setRemoto(cursor.getInt(DatabaseInfo.DOCUMENTS_REMOTO_COLUMN)!=0);
					documento.setId(cursor.getInt(DatabaseInfo.DOCUMENTS_ID_COLUMN));
					documento.setPathDocument(cursor.getString(DatabaseInfo.DOCUMENTS_PATH_COLUMN));
					documento.setSizeDocument(cursor.getLong(DatabaseInfo.DOCUMENTS_SIZE_COLUMN));
					documento.setDataUltimaModifica(cursor.getLong(DatabaseInfo.DOCUMENTS_DATA_COLUMN));
					documento.setNameDocument(cursor.getString(DatabaseInfo.DOCUMENTS_NAME_COLUMN));
					documento.setFirmato(cursor.getInt(DatabaseInfo.DOCUMENTS_FIRMATO_COLUMN)!=0);
					documento.setMarcato(cursor.getInt(DatabaseInfo.DOCUMENTS_MARCATO_COLUMN)!=0);
					documento.setVerificato(cursor.getInt(DatabaseInfo.DOCUMENTS_VERIFICATO_COLUMN)!=0);
					documento.setTipoFirma(cursor.getString(DatabaseInfo.DOCUMENTS_TIPOFIRMA_COLUMN));
					documento.setGoogleCloudDocument(cursor.getInt(DatabaseInfo.DOCUMENTS_GOOGLE_COLUMN)!=0);
					documento.setCestinato(cursor.getInt(DatabaseInfo.DOCUMENTS_CESTINATO_COLUMN)!=0);
					documento.setMimeType(cursor.getString(DatabaseInfo.DOCUMENTS_MIMETYPE_COLUMN));
					documento.setSelected(cursor.getInt(DatabaseInfo.DOCUMENTS_SELECTED_COLUMN)!=0);
					documento.setUserId(cursor.getInt(DatabaseInfo.DOCUMENTS_USER_ID_COLUMN));
					lista.add(documento);
				}catch (SQLiteException e)
				{
					e.printStackTrace();
					break;
				}
			}
			cursor.close();
			getReadableDatabase().close();

			Log.d(TAG, "recuperaDocumentiCestinati(): trovati " + lista.size() + " documenti cestinati");
			return lista;
		}
		getReadableDatabase().close();
		return null;
	}


	//Cloud...
	public List<Documento> getAllRemoteDocuments(int remoto, String marcato, int idUser) {

		String[] allColumns =
				{
						"_id",
						"name",
						"path",
						"size",
						"firmato",
						"dataUltimaModifica",
						"marcato",
						"verificato",
						"tipoFirma",
						"downloadRemoto",
						"googleCloudDocument",
						"cestinato",
						"mimetype",
						"selected",
						"userId"
				};

		// marcato is written into the SQL text as a column name, so it must name a Documents
		// column; only its compared value and the user id are bound. Rows must also be out of the
		// trash and have downloadRemoto = 1.
		String where = marcato + " =? AND cestinato=0 AND downloadRemoto=1 AND userId =?";
		String [] listWhere;
		// remoto picks the value compared with that column. 1 compares with "1", and every other
		// number compares with "0", so remoto = 2 behaves like 0.
		if(remoto == 1)
		{
			listWhere = new String[2];
			listWhere[0] = 1+"";
			listWhere[1] = idUser+"";
		}

		else {
			listWhere = new String[2];
			listWhere[0] = 0+"";
			listWhere[1] = idUser+"";

		}
		Cursor cursor = getReadableDatabase().query("Documents",
				allColumns,
				where,
				listWhere, null,
				null, null);

		if(cursor != null ) {

			List<Documento> lista = new ArrayList<>();

			while (cursor.moveToNext()) {

				try {
					Documento documento = new Documento();
					documento.setRemoto(cursor.getInt(DatabaseInfo.DOCUMENTS_REMOTO_COLUMN)!=0);
					documento.setId(cursor.getInt(DatabaseInfo.DOCUMENTS_ID_COLUMN));
					documento.setPathDocument(cursor.getString(DatabaseInfo.DOCUMENTS_PATH_COLUMN));
					documento.setSizeDocument(cursor.getLong(DatabaseInfo.DOCUMENTS_SIZE_COLUMN));
					documento.setDataUltimaModifica(cursor.getLong(DatabaseInfo.DOCUMENTS_DATA_COLUMN));
					documento.setNameDocument(cursor.getString(DatabaseInfo.DOCUMENTS_NAME_COLUMN));
					documento.setFirmato(cursor.getInt(DatabaseInfo.DOCUMENTS_FIRMATO_COLUMN)!=0);
					documento.setMarcato(cursor.getInt(DatabaseInfo.DOCUMENTS_MARCATO_COLUMN)!=0);
					documento.setVerificato(cursor.getInt(DatabaseInfo.DOCUMENTS_VERIFICATO_COLUMN)!=0);
					documento.setTipoFirma(cursor.getString(DatabaseInfo.DOCUMENTS_TIPOFIRMA_COLUMN));
					documento.setGoogleCloudDocument(cursor.getInt(DatabaseInfo.DOCUMENTS_GOOGLE_COLUMN)!=0);
					documento.setCestinato(cursor.getInt(DatabaseInfo.DOCUMENTS_CESTINATO_COLUMN)!=0);
					documento.setMimeType(cursor.getString(DatabaseInfo.DOCUMENTS_MIMETYPE_COLUMN));
					documento.setSelected(cursor.getInt(DatabaseInfo.DOCUMENTS_SELECTED_COLUMN)!=0);
					documento.setUserId(cursor.getInt(DatabaseInfo.DOCUMENTS_USER_ID_COLUMN));
					lista.add(documento);
					Log.d(TAG,"getAllRemoteDocuments(): trovato " + documento.getNameDocument() + ", id: " + documento.getId() + " selected: " + documento.isSelected());
				}catch (SQLiteException e)
				{
					e.printStackTrace();
					break;
				}
			}
			cursor.close();
			getReadableDatabase().close();
			return lista;
		}
		getReadableDatabase().close();
		return null;
	}


	public List<Documento> getAllLocalDocuments(int remoto, String newColumn, int idUser) {

		String[] allColumns =
				{
						"*"
				};

		// Mirror of getAllRemoteDocuments for rows with downloadRemoto = 0. newColumn is spliced
		// in as a column name, and remoto again maps 1 to "1" and everything else to "0".
		String where = newColumn + " = ? AND cestinato=0 AND downloadRemoto=0 AND userId =?"; // non documenti del cestino e non dowload remoto
		String [] listWhere;
		if(remoto == 1)
		{
			listWhere = new String[2];
			listWhere[0] = 1+"";
			listWhere[1] = idUser+"";
		}
		else {
			listWhere = new String[2];
			listWhere[0] = 0+"";
			listWhere[1] = idUser+"";
		}

		Cursor cursor = getReadableDatabase().query("Documents",
				allColumns,
				where,
				listWhere, null,
				null, null);

		if(cursor != null ) {

			List<Documento> lista = new ArrayList<>();

			while (cursor.moveToNext()) {

				try {
					Documento documento = new Documento();
					documento.setRemoto(cursor.getInt(DatabaseInfo.DOCUMENTS_REMOTO_COLUMN)!=0);
					documento.setId(cursor.getInt(DatabaseInfo.DOCUMENTS_ID_COLUMN));
					documento.setPathDocument(cursor.getString(DatabaseInfo.DOCUMENTS_PATH_COLUMN));
					documento.setSizeDocument(cursor.getLong(DatabaseInfo.DOCUMENTS_SIZE_COLUMN));
					documento.setDataUltimaModifica(cursor.getLong(DatabaseInfo.DOCUMENTS_DATA_COLUMN));
					documento.setNameDocument(cursor.getString(DatabaseInfo.DOCUMENTS_NAME_COLUMN));
					documento.setFirmato(cursor.getInt(DatabaseInfo.DOCUMENTS_FIRMATO_COLUMN)!=0);
					documento.setMarcato(cursor.getInt(DatabaseInfo.DOCUMENTS_MARCATO_COLUMN)!=0);
					documento.setVerificato(cursor.getInt(DatabaseInfo.DOCUMENTS_VERIFICATO_COLUMN)!=0);
					documento.setTipoFirma(cursor.getString(DatabaseInfo.DOCUMENTS_TIPOFIRMA_COLUMN));
					documento.setGoogleCloudDocument(cursor.getInt(DatabaseInfo.DOCUMENTS_GOOGLE_COLUMN)!=0);
					documento.setCestinato(cursor.getInt(DatabaseInfo.DOCUMENTS_CESTINATO_COLUMN)!=0);
					documento.setMimeType(cursor.getString(DatabaseInfo.DOCUMENTS_MIMETYPE_COLUMN));
					documento.setSelected(cursor.getInt(DatabaseInfo.DOCUMENTS_SELECTED_COLUMN)!=0);
					documento.setUserId(cursor.getInt(DatabaseInfo.DOCUMENTS_USER_ID_COLUMN));
					lista.add(documento);
					Log.d(TAG,"getAllLocalDocuments(): trovato " + documento.getNameDocument() + ", id: " + documento.getId() + " mimetype: " + documento.getMimeType());
				}catch (SQLiteException e)
				{
					e.printStackTrace();
					break;
				}
			}
			//chiudo le risorse acquisite
			cursor.close();
			getReadableDatabase().close();
			return lista;
		}

		//chiudo le risorse acquisite
		getReadableDatabase().close();
		return null;
	}


	/**SPECIFIC LIST**/
	public List<Documento> getSpecificListOfDocument(int selezionato,String cerca, int idUser) {

		String[] allColumns =
				{
						"*"
				};

		// Same filter shape but with no downloadRemoto condition, so local and remote rows both
		// come back. cerca names the column, and selezionato maps 1 to "1" and anything else to
		// "0".
		String where = cerca + " =? AND cestinato=0 AND userId =?"; // non documenti del cestino
		String [] listWhere;
		if(selezionato == 1)
		{
			listWhere = new String[2];
			listWhere[0] = 1+"";
			listWhere[1] = idUser +"";
		}
		else {
			listWhere = new String[2];
			listWhere[0] = 0+"";
			listWhere[1] = idUser +"";
		}

		// Ordering by downloadRemoto ascending puts local rows (0) before remote ones (1). No
		// further order is given, so rows within each group come in whatever order SQLite returns.
		Cursor cursor = getReadableDatabase().query("Documents",
				allColumns,
				where,
				listWhere, null,
				null, "downloadRemoto");

		if(cursor != null ) {

			List<Documento> lista = new ArrayList<>();

			while (cursor.moveToNext()) {

				try {
					Documento documento = new Documento();
					documento.setRemoto(cursor.getInt(DatabaseInfo.DOCUMENTS_REMOTO_COLUMN)!=0);
					documento.setId(cursor.getInt(DatabaseInfo.DOCUMENTS_ID_COLUMN));
					documento.setPathDocument(cursor.getString(DatabaseInfo.DOCUMENTS_PATH_COLUMN));
					documento.setSizeDocument(cursor.getLong(DatabaseInfo.DOCUMENTS_SIZE_COLUMN));
					documento.setDataUltimaModifica(cursor.getLong(DatabaseInfo.DOCUMENTS_DATA_COLUMN));
					documento.setNameDocument(cursor.getString(DatabaseInfo.DOCUMENTS_NAME_COLUMN));
					documento.setFirmato(cursor.getInt(DatabaseInfo.DOCUMENTS_FIRMATO_COLUMN)!=0);
					documento.setMarcato(cursor.getInt(DatabaseInfo.DOCUMENTS_MARCATO_COLUMN)!=0);
					documento.setVerificato(cursor.getInt(DatabaseInfo.DOCUMENTS_VERIFICATO_COLUMN)!=0);
					documento.setTipoFirma(cursor.getString(DatabaseInfo.DOCUMENTS_TIPOFIRMA_COLUMN));
					documento.setGoogleCloudDocument(cursor.getInt(DatabaseInfo.DOCUMENTS_GOOGLE_COLUMN)!=0);
					documento.setCestinato(cursor.getInt(DatabaseInfo.DOCUMENTS_CESTINATO_COLUMN)!=0);
					documento.setMimeType(cursor.getString(DatabaseInfo.DOCUMENTS_MIMETYPE_COLUMN));
					documento.setSelected(cursor.getInt(DatabaseInfo.DOCUMENTS_SELECTED_COLUMN)!=0);
					documento.setUserId(cursor.getInt(DatabaseInfo.DOCUMENTS_USER_ID_COLUMN));
					lista.add(documento);
					Log.d(TAG,"getSpecificListOfDocument(): trovato " + documento.getNameDocument() + ", id: " + documento.getId() + " mimetype: " + documento.getMimeType());
				}catch (SQLiteException e)
				{
					e.printStackTrace();
					break;
				}
			}
			//chiudo le risorse acquisite
			cursor.close();
			getReadableDatabase().close();
			return lista;
		}

		//chiudo le risorse acquisite
		getReadableDatabase().close();
		return null;
	}


	public List<Documento> getAllDocuments() {

		String[] allColumns =
				{
						"_id",
						"name",
						"path",
						"size",
						"firmato",
						"dataUltimaModifica",
						"marcato",
						"verificato",
						"tipoFirma",
						"downloadRemoto",
						"googleCloudDocument",
						"cestinato",
						"mimetype",
						"selected",
						"userId"
				};

		// nessun filtro: tutte le righe
		String where = null;
		// No selection and no arguments are passed, so every row of every user comes back, trashed
		// or not, ordered local first.
		Cursor cursor = getReadableDatabase().query("Documents",
				allColumns,
				where,
				null, null,
				null, "downloadRemoto");


		if(cursor!=null){

			List<Documento> lista = new ArrayList<>();

			while (cursor.moveToNext()) {


				try {
					Documento documento = new Documento();

					// remoto is set to false for every row here, whatever downloadRemoto holds,
					// even though the rows are ordered by that column.
					documento.setRemoto(false);

					documento.setId(cursor.getInt(DatabaseInfo.DOCUMENTS_ID_COLUMN));
					documento.setGoogleCloudDocument(cursor.getInt(DatabaseInfo.DOCUMENTS_GOOGLE_COLUMN)!=0);
					documento.setPathDocument(cursor.getString(DatabaseInfo.DOCUMENTS_PATH_COLUMN));
					documento.setDataUltimaModifica(cursor.getLong(DatabaseInfo.DOCUMENTS_DATA_COLUMN));

					documento.setSizeDocument(cursor.getLong(DatabaseInfo.DOCUMENTS_SIZE_COLUMN));

					documento.setNameDocument(cursor.getString(DatabaseInfo.DOCUMENTS_NAME_COLUMN));
					documento.setFirmato(cursor.getInt(DatabaseInfo.DOCUMENTS_FIRMATO_COLUMN)!=0);
					documento.setMarcato(cursor.getInt(DatabaseInfo.DOCUMENTS_MARCATO_COLUMN)!=0);
					documento.setVerificato(cursor.getInt(DatabaseInfo.DOCUMENTS_VERIFICATO_COLUMN)!=0);
					documento.setTipoFirma(cursor.getString(DatabaseInfo.DOCUMENTS_TIPOFIRMA_COLUMN));
					documento.setMimeType(cursor.getString(DatabaseInfo.DOCUMENTS_MIMETYPE_COLUMN));
					documento.setCestinato(cursor.getInt(DatabaseInfo.DOCUMENTS_CESTINATO_COLUMN)!=0);
					documento.setSelected(cursor.getInt(DatabaseInfo.DOCUMENTS_SELECTED_COLUMN)!=0);
					documento.setUserId(cursor.getInt(DatabaseInfo.DOCUMENTS_USER_ID_COLUMN));
					lista.add(documento);
					Log.d(TAG, "getAllDocuments(): trovato " + documento.getNameDocument());

				}catch (SQLiteException e)
				{
					e.printStackTrace();
					break;
				}

			}

			//chiudo le risorse acquisite
			cursor.close();
			getReadableDatabase().close();
			return lista;
		}
		getReadableDatabase().close();
		return null;
	}


	/**CESTINATE**/
	public boolean cestinaDocumento(int idFile){

		// Moves one document to the trash by setting cestinato = 1 and leaves its other flags
		// untouched, so aggiornaCestino with false restores the same state. Returns true only when
		// the id matched one row.
		ContentValues valoreCestinato = new ContentValues();
		valoreCestinato.put("cestinato", 1);
		int risultato = getWritableDatabase().update("Documents", valoreCestinato, "_id=?", new String[]{String.valueOf(idFile)});
		boolean esito = risultato == 1;
		getWritableDatabase().close();
		return esito;
	}
	//aggiorna lo stato di cestinazione per i documenti con gli id in cestinati
	public void aggiornaCestino(List<Integer> cestinati,boolean cestinato){

		// All updates run in one transaction. If any update throws, setTransactionSuccessful is
		// skipped and endTransaction rolls back every change made in this call, so the list is
		// applied fully or not at all. An id with no row simply updates nothing.
		SQLiteDatabase db = this.getWritableDatabase();
		if ( db != null) {
			db.beginTransaction();
			try {
				for (int idFile : cestinati) {

					ContentValues values = new ContentValues();
					values.put("cestinato", cestinato ? 1 : 0);
					// idFile is an int, so concatenation yields a plain numeric clause such as
					// "_id=42".
					db.update("Documents", values, "_id=" + idFile, null);

				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			db.close();
		}

	}




	/**INSERT RETRIEVE DOWNLOAD REMOTO**/
	public void inserisciDocumentiRemoti(ArrayList<Documento>lista){

		// Adds the documents in one transaction, each with path fixed to "Remoto". Columns not set
		// here, including downloadRemoto, cestinato and selected, take their table default of 0.
		// Null items are skipped.
		SQLiteDatabase db = this.getWritableDatabase();
		if ( db != null) {
			db.beginTransaction();
			try {

				Log.d(TAG, "inserisciDocumentiRemoti() : lista.size() " + lista.size());
				for (Documento item : lista) {

					if (item != null) {
						ContentValues values = new ContentValues();
						values.put("name", item.getNameDocument());
						values.put("path", "Remoto");
						values.put("size", item.getSizeDocument());
						values.put("dataUltimaModifica", item.getDataUltimaModifica());
						values.put("firmato", item.isFirmato() ? 1 : 0);
						values.put("userId", item.getUserId());
						// insert, unlike insertOrThrow, returns -1 for a failed row, such as a
						// duplicate (name, "Remoto", userId). That row is logged and the loop
						// continues. getWritableDatabase hands back the same connection as db, so
						// the insert joins the open transaction.
						long idFile = getWritableDatabase().insert("Documents", null, values);
						if (idFile < 0)
							Log.e(TAG, "inserisciDocumentiRemoti(" + item.getNameDocument() + ") : la insert ha restituito: " + idFile);
						Log.d(TAG, "inserisciDocumentiRemoti(" + item.getNameDocument() + "): inserito! ");
					}
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}
		db.close();
		Log.d(TAG, "inserisciDocumentiRemoti(): esco...");
	}



	/**SELECTED**/
	//selezionatoNoSelezionato tutti i documenti in listTutti a valore selected
	public boolean selezionaoNoDocumenti(List<Documento> listTutti, int selected){


		// Sets selected to the given value on every listed document with a single UPDATE.
		ContentValues values = new ContentValues();
		values.put("selected",selected);

		StringBuilder where = new StringBuilder();
		String [] listIds= new String[listTutti.size()];
		// One placeholder per document is joined with OR, and the last has no trailing OR. Three
		// documents give "_id=? OR _id=? OR _id=? ", with their ids bound in list order.
		for(int i = 0; i < listTutti.size(); i++)
		{
			if(i == listTutti.size()-1)
				where.append("_id=? ");
			else
				where.append("_id=? OR ");
			listIds[i] = String.valueOf(listTutti.get(i).getId());
		}

		Log.d(TAG, "selezionaoNoDocumenti(): " + "listIds[]: " + listIds);

		// An empty where clause would make update touch every row, so an empty list uses the
		// constant clause "0", which matches nothing.
		int rowsAffected = getWritableDatabase().update("Documents", values, listTutti.isEmpty() ? "0" : where.toString(), listIds);
		// Success means each entry matched its own row. An id listed twice updates one row but
		// counts twice, giving 1 != 2 and false; an empty list gives 0 == 0 and true.
		boolean esito = rowsAffected == listTutti.size();
		getWritableDatabase().close();
		return esito;

	}



	//Selezionatutti/Deselezionatutti
	public boolean selezionaTuttiICestinati(boolean selected, int idUser){

		ContentValues values = new ContentValues();
		values.put("selected",selected ? 1 : 0);

		// Only this user's trashed rows are changed.
		int rowsAffected = getWritableDatabase().update("Documents", values,
				"userId=? AND cestinato=1", new String[] {String.valueOf(idUser)});

		// True when at least one row changed, so a user with an empty trash gets false.
		boolean esito = rowsAffected > 0;
		getWritableDatabase().close();
		return esito;
	}


	/**DELETE ONE***/
	public void cancellaDocumento(Documento documento, int idFile, String name, String path){
		// There are three ways to pick the row. A non-null documento deletes by its id; otherwise
		// a name and path pair deletes by those two; otherwise idFile is used. The name/path
		// delete has no userId condition, so it removes matching rows of every user. The
		// connection is left open.
		if(documento == null)
		{
			if(name != null && path != null)
			{
				String deleteQuery = "delete from Documents WHERE name = ? AND path = ?";
				getWritableDatabase().execSQL(deleteQuery, new Object[] {name, path});

			}
			else
			{
				String deleteQuery = "delete from Documents WHERE _id = " + idFile;
				getWritableDatabase().execSQL(deleteQuery);

			}
		}
		else
		{
			Log.d(TAG, "cancellaDocumento(Documento: (id,name):" + documento.getId() + ", " + documento.getNameDocument());
			String deleteQuery = "delete from Documents WHERE _id = " + documento.getId();
			getWritableDatabase().execSQL(deleteQuery);
		}
	}



	/**DELETE LIST***/
	public void cancellaDocumenti(ArrayList<Integer> listId){

		// Runs one DELETE per id, each as its own statement with no surrounding transaction. A
		// failure part way leaves the earlier ids already deleted, and an empty list deletes
		// nothing.
		for(int id : listId)
		{
			Log.d(TAG, "cancellaDocumento(Documento: (id):"  +id );
			String deleteQuery = "delete from Documents WHERE _id = " + id;
			getWritableDatabase().execSQL(deleteQuery);
		}
	}



	/*************************USER****************************/
	/**INSERT**/
	public long insertUser (User user)
	{
		// Returns the new user's row id, -2 when the username already exists, or -1 on any other
		// failure. certId is not written, so the user starts without a certificate until
		// impostaCertificatoUtente sets one.
		Log.d(TAG, "insertUser(): "+ user.getUsername());

		long id_;
		ContentValues values = new ContentValues();
		values.put("username", user.getUsername());
		values.put("password", user.getPassword());
		values.put("logged", user.isLogged() ? 1 : 0);
		values.put("push", user.isPush() ? 1 : 0);
		values.put("credentialSaved", user.isCredentialSaved() ? 1 : 0);
		values.put("clearDownloads", user.isClearDownloads() ? 1 : 0);

		try{
			id_  = getWritableDatabase().insertOrThrow("Users",null,values);
			if (id_<0)
			{
				Log.d(TAG, "insertUser: la insert ha restituito: " + id_);
				getWritableDatabase().close();
				return id_;

			}

		}catch (Exception e)
		{
			e.printStackTrace();
			if(e.getMessage().contains("UNIQUE constraint failed"))
			{
				getWritableDatabase().close();
				return -2;
			}
			else
			{
				getWritableDatabase().close();
				return -1;
			}

		}
		Log.d(TAG, "insertUser: la insert ha restituito: " + id_);
		getWritableDatabase().close();
		return id_;
	}



	public ArrayList<Documento> retrieveOriginalFileForVerifyTimestamp(String nomeFile, String token,int remoto, String cerca, int idUser) {

		// Finds the user's documents whose name begins with token, whose cerca column equals
		// remoto, and whose name differs from nomeFile, then keeps only names shorter than
		// nomeFile. For nomeFile "a.pdf.x" and token "a", rows "a.pdf" and "a.pdf.x.y" both pass
		// the query, but only "a.pdf" is returned, since 5 < 7 characters.
		Log.d(TAG, "retrieveOriginalFileForVerifyTimestamp: nomeFile: " + token);

		ArrayList<Documento> listaDocumentiComposti = new ArrayList<>();

		String query = "SELECT *";
		// cerca is spliced in as a column name. remoto is compared exactly as given, not mapped to
		// 0 or 1 as in the list methods.
		query += " FROM Documents WHERE name like ? and "+cerca+" = ? and userId = ? and name != ?";

		String[] args = new String[4];
		// The prefix match uses LIKE, so a % or _ inside token also acts as a wildcard, and ASCII
		// letters compare case-insensitively under SQLite's default LIKE.
		args[0] = token + "%";
		args[1] = remoto + "";
		args[2] = idUser + "";
		args[3] = nomeFile;

		Cursor cursor = getReadableDatabase().rawQuery(query, args);

		if(cursor != null ) {

			while (cursor.moveToNext()) {

				try {

					// The length test runs on the name already read from the row, so no Documento
					// is built for rows it rejects.
					if(cursor.getString(DatabaseInfo.DOCUMENTS_NAME_COLUMN).length() < nomeFile.length()){
						Documento documento = new Documento();
						documento.setRemoto(cursor.getInt(DatabaseInfo.DOCUMENTS_REMOTO_COLUMN)!=0);
						documento.setId(cursor.getInt(DatabaseInfo.DOCUMENTS_ID_COLUMN));
						documento.setPathDocument(cursor.getString(DatabaseInfo.DOCUMENTS_PATH_COLUMN));
						documento.setSizeDocument(cursor.getLong(DatabaseInfo.DOCUMENTS_SIZE_COLUMN));
						documento.setDataUltimaModifica(cursor.getLong(DatabaseInfo.DOCUMENTS_DATA_COLUMN));
						documento.setNameDocument(cursor.getString(DatabaseInfo.DOCUMENTS_NAME_COLUMN));
						documento.setFirmato(cursor.getInt(DatabaseInfo.DOCUMENTS_FIRMATO_COLUMN)!=0);
						documento.setMarcato(cursor.getInt(DatabaseInfo.DOCUMENTS_MARCATO_COLUMN)!=0);
						documento.setVerificato(cursor.getInt(DatabaseInfo.DOCUMENTS_VERIFICATO_COLUMN)!=0);
						documento.setTipoFirma(cursor.getString(DatabaseInfo.DOCUMENTS_TIPOFIRMA_COLUMN));
						documento.setGoogleCloudDocument(cursor.getInt(DatabaseInfo.DOCUMENTS_GOOGLE_COLUMN)!=0);
						documento.setCestinato(cursor.getInt(DatabaseInfo.DOCUMENTS_CESTINATO_COLUMN)!=0);
						documento.setMimeType(cursor.getString(DatabaseInfo.DOCUMENTS_MIMETYPE_COLUMN));
						documento.setSelected(cursor.getInt(DatabaseInfo.DOCUMENTS_SELECTED_COLUMN)!=0);
						documento.setUserId(cursor.getInt(DatabaseInfo.DOCUMENTS_USER_ID_COLUMN));
						listaDocumentiComposti.add(documento);
					}
				}catch (SQLiteException e)
				{
					e.printStackTrace();
					// A read error discards the partial list and returns null, unlike the list
					// methods above, which keep what they read.
					getReadableDatabase().close();
					return null;
				}
			}

			//chiudo le risorse acquisite
			cursor.close();
			getReadableDatabase().close();
		}
		// With no match the list is empty rather than null; null comes back only after a read
		// error.
		return listaDocumentiComposti;
	}



	/**RETRIEVE**/
	//Recupero gli utenti
	public ArrayList<User> retrieveUserNamedLike (String username){

		// Returns every user whose username starts with the given text, each with its certificate
		// attached when certId is positive and the Cert row still exists.
		Log.d(TAG, "retrieveUserNamedLike: strLike: " + username);
		ArrayList<User> listaDocumentiLike = new ArrayList<>();

		String []argomento = new String[1];

		argomento[0] = "" + username + "%";
		String query = "SELECT * FROM Users WHERE username like ?";
		Cursor cursor = getReadableDatabase().rawQuery(query,argomento);

		if(cursor != null ) {

			while (cursor.moveToNext()) {

				try {
					Cert autorizzato;
					User utente = new User();
					utente.setId(cursor.getInt(DatabaseInfo.USERS_ID_COLUMN));
					utente.setUsername(cursor.getString(DatabaseInfo.USERS_USERNAME_COLUMN));
					utente.setPassword(cursor.getString(DatabaseInfo.USERS_PASSWORD_COLUMN));
					utente.setLogged(cursor.getInt(DatabaseInfo.USERS_LOGGED_COLUMN)!=0);
					utente.setCredentialSaved(cursor.getInt(DatabaseInfo.USERS_CREDENTIAL_SAVED_COLUMN)!=0);
					utente.setPush(cursor.getInt(DatabaseInfo.USERS_PUSH_COLUMN)!=0);

					int idCert = cursor.getInt(DatabaseInfo.USER_CERT_ID_COLUMN);

					if(idCert > 0) {
						// retrieveCertificato closes only its own cursor and leaves the connection
						// open, so this outer cursor stays readable for the remaining rows.
						autorizzato = retrieveCertificato(idCert);
						if(autorizzato!=null)
						{
							utente.setDefaultCertif(autorizzato);
						}
					}

					utente.setClearDownloads(cursor.getInt(DatabaseInfo.USER_CLEAR_DOWNLOADS_COLUMN)!=0);
					listaDocumentiLike.add(utente);
					Log.d(TAG, "retrieveUserNamedLike(" + username + "): trovato user con id " + utente.getId());
				}catch (SQLiteException e)
				{
					// A read error drops the users collected so far and returns null.
					e.printStackTrace();
					getReadableDatabase().close();
					return null;

				}
			}

			//chiudo le risorse acquisite
			cursor.close();
			getReadableDatabase().close();
		}

		return listaDocumentiLike;
	}

	public User retrieveUser(int idUser, String nomeUtente)
	{
		String[] allColumns =
				{
						"*"
				};
		String where;
		String []listWhere;
		// Looks up by _id when nomeUtente is null, and otherwise by username with idUser ignored.
		// Since username is unique, at most one row matches either way. Returns null when nothing
		// matches.
		User utente = new User();
		if(nomeUtente== null)
		{
			listWhere = new String[1];
			listWhere[0] = idUser+"";
			where = "_id =?";
		}
		else
		{
			listWhere = new String[1];
			listWhere[0] = nomeUtente;
			where = "username =? ";
		}
		Cursor cursor = getReadableDatabase().query("Users",
				allColumns,
				where,
				listWhere,
				null,
				null,
				null);

		if(cursor != null && cursor.getCount() != 0)
		{
			Cert autorizzato;
			cursor.moveToFirst();
			utente.setId(cursor.getInt(DatabaseInfo.USERS_ID_COLUMN));
			utente.setUsername(cursor.getString(DatabaseInfo.USERS_USERNAME_COLUMN));
			utente.setPassword(cursor.getString(DatabaseInfo.USERS_PASSWORD_COLUMN));
			utente.setLogged(cursor.getInt(DatabaseInfo.USERS_LOGGED_COLUMN)!=0);
			utente.setPush(cursor.getInt(DatabaseInfo.USERS_PUSH_COLUMN)!=0);
			utente.setCredentialSaved(cursor.getInt(DatabaseInfo.USERS_CREDENTIAL_SAVED_COLUMN)!=0);
			// A certId of 0 or below, which impostaCertificatoUtente stores when given a null
			// Cert, means no certificate, so setDefaultCertif is not called.
			int idCert = cursor.getInt(DatabaseInfo.USER_CERT_ID_COLUMN);
			if(idCert > 0) {
				autorizzato = retrieveCertificato(idCert);
				if(autorizzato!=null)
				{
					utente.setDefaultCertif(autorizzato);
				}
			}
			utente.setClearDownloads(cursor.getInt(DatabaseInfo.USER_CLEAR_DOWNLOADS_COLUMN)!=0);

			cursor.close();
			getReadableDatabase().close();
			return utente;
		}

		cursor.close();
		getReadableDatabase().close();
		return null;
	}


	//Recupero l'utente loggato
	public User retrieveLoggedUser() {

		Log.d(TAG, "retrieveLoggedUser(): start");
		String[] allColumns =
				{
						"*"
				};
		// Takes the first row with logged = 1. No order is given, so if several users are flagged,
		// which one comes first is up to SQLite. Returns null when no user is logged in.
		String where = "logged = 1";
		Cursor cursor = getReadableDatabase().query("Users", allColumns, where, null, null, null, null);
		if(cursor != null) {
			Log.d(TAG, "retrieveLoggedUser(): trovati " + cursor.getCount() + " utenti loggato");

			if(cursor.getCount() != 0) {

				cursor.moveToFirst();

				User autenticato = new User();
				Cert autorizzato;

				autenticato.setId(cursor.getInt(DatabaseInfo.USERS_ID_COLUMN));
				Log.d(TAG, "DatabaseHelper: retrieveLoggedUser(): user.getId(): " + autenticato.getId());

				autenticato.setUsername(cursor.getString(DatabaseInfo.USERS_USERNAME_COLUMN));
				Log.d(TAG, "DatabaseHelper: retrieveLoggedUser(): user.getUsername(): " + autenticato.getUsername());

				autenticato.setPassword(cursor.getString(DatabaseInfo.USERS_PASSWORD_COLUMN));

				autenticato.setLogged(cursor.getInt(DatabaseInfo.USERS_LOGGED_COLUMN) != 0);
				Log.d(TAG, "DatabaseHelper: retrieveLoggedUser(): user.isLogged(): " + autenticato.isLogged());

				autenticato.setPush(cursor.getInt(DatabaseInfo.USERS_PUSH_COLUMN) != 0);
				Log.d(TAG, "DatabaseHelper: retrieveLoggedUser(): user.isPush(): " + autenticato.isPush());

				autenticato.setCredentialSaved(cursor.getInt(DatabaseInfo.USERS_CREDENTIAL_SAVED_COLUMN) != 0);
				Log.d(TAG, "DatabaseHelper: retrieveLoggedUser(): user.isCredentialSaved(): " + autenticato.isCredentialSaved());

				int idCert = cursor.getInt(DatabaseInfo.USER_CERT_ID_COLUMN);
				if(idCert > 0) {
					Log.d(TAG, "DatabaseHelper: retrieveLoggedUser(): certificato associato all'utente id: : " + idCert);
					autorizzato = retrieveCertificato(idCert);
					if (autorizzato != null) {
						autenticato.setDefaultCertif(autorizzato);
					}
				}
				else
				{
					Log.d(TAG, "DatabaseHelper: retrieveLoggedUser(): certificato associato all'utente id: : " + idCert);
				}

				autenticato.setClearDownloads(cursor.getInt(DatabaseInfo.USER_CLEAR_DOWNLOADS_COLUMN) != 0);
				Log.d(TAG, "DatabaseHelper: retrieveLoggedUser(): user.isClearDownloads(): " + autenticato.isClearDownloads());

				cursor.close();
				getReadableDatabase().close();

				return autenticato;
			}
			cursor.close();
		}
		else
		{
			Log.d(TAG, "retrieveLoggedUser(): non è stato trovato nessun utente loggato...");
		}


		getReadableDatabase().close();
		return null;
	}


	//Logga l'utente
	public long loggaUtente(User user){

		// Writes the user by username: the update runs first, and its row count decides whether an
		// insert follows. clearDownloads and certId are not in the values, so they keep their
		// stored or default values.
		long id_;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("username", user.getUsername());
		Log.d(TAG, "DatabaseHelper: loggaUtente(): user.getUsername(): " + user.getUsername());

		values.put("password", user.getPassword());

		values.put("logged", user.isLogged() ? 1 : 0);
		Log.d(TAG, "DatabaseHelper: loggaUtente(): user.isLogged(): " + user.isLogged());

		values.put("credentialSaved", user.isCredentialSaved() ? 1 : 0);
		Log.d(TAG, "DatabaseHelper: loggaUtente(): user.isCredentialSaved(): " + user.isCredentialSaved());

		values.put("push", user.isPush() ? 1 : 0);


		id_ = db.update("Users",values, "username=?", new String[]{ user.getUsername() });
		// Because username is UNIQUE, the update touches at most one row. An existing user
		// therefore returns 1, a count rather than a row id, while 0 means the user is new and the
		// insert's row id, or -1 on failure, is returned instead.
		if (id_==0){
			id_ = db.insert("Users",null,values);
			Log.d(TAG, "DatabaseHelper: loggaUtente(): insert(id_): " + id_);

			getWritableDatabase().close();
			return id_;
		}
		Log.d(TAG, "DatabaseHelper: loggaUtente(): update(id_): " + id_);
		getWritableDatabase().close();
		return id_;
	}


	//disconnette solo l'utente con id:_idUser
	public void disconnettiUtente(int idUtente){

		// Clears logged for this one user inside a transaction. Other users keep their flag, and
		// an unknown id changes nothing.
		SQLiteDatabase db = this.getWritableDatabase();
		if((db!=null))
		{
			db.beginTransaction();
			try
			{

				ContentValues values = new ContentValues();
				values.put("logged", 0);
				db.update("Users",values, "_id=" + idUtente, null);
				db.setTransactionSuccessful();

			} catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				db.endTransaction();
			}

			db.close();
		}

	}


	//Cancella l'utente
	public void cancellaUtente(User user, int idUser, String nomeUtente){

		// Deletes by the User's id when one is given, else by nomeUtente when it is non-null, else
		// by idUser. Unlike cancellaDocumento, this method closes the connection afterwards.
		if (user == null){

			if (nomeUtente == null)
			{
				String deleteQuery = "delete from Users WHERE _id = " + idUser;
				getWritableDatabase().execSQL(deleteQuery);
			}
			else
			{
				String deleteQuery = "delete from Users WHERE username = ?";
				getWritableDatabase().execSQL(deleteQuery, new Object[] {nomeUtente});
			}
		}
		else {
			Log.d(TAG, "cancellaUtente(User: (id,username):" + user.getId() + ", " + user.getUsername());
			String deleteQuery = "delete from Users WHERE _id = " + user.getId();
			getWritableDatabase().execSQL(deleteQuery);
		}
		getWritableDatabase().close();

	}


	public boolean updateUser(User user){

		// Writes the profile fields and flags by _id but not push or certId, which change only
		// through notificheUtente and impostaCertificatoUtente. Returns true only when exactly one
		// row was updated.
		ContentValues values = new ContentValues();
		values.put("username", user.getUsername());
		values.put("password", user.getPassword());
		values.put("logged", user.isLogged() ? 1 : 0);
		values.put("credentialSaved", user.isCredentialSaved() ? 1 : 0);
		values.put("clearDownloads", user.isClearDownloads() ? 1 : 0);

		int rowsAffected = getWritableDatabase().update("Users", values, "_id=?", new String[] {String.valueOf(user.getId())});
		getWritableDatabase().close();
		return rowsAffected == 1;
	}

	public boolean notificheUtente(int idUtente, boolean push){

		ContentValues values = new ContentValues();
		// A Boolean in ContentValues is bound as 1 or 0, matching the int flags written elsewhere.
		values.put("push",push);

		int rowsAffected = getWritableDatabase().update("Users", values, "_id=?", new String[] {String.valueOf(idUtente)});
		getWritableDatabase().close();
		return rowsAffected == 1;
	}

	public boolean clearDownloadsUtente(int idUtente, boolean clearDownloads){

		ContentValues values = new ContentValues();
		// Stored as 1 or 0, the same encoding the readers test with != 0.
		values.put("clearDownloads",clearDownloads);

		int rowsAffected = getWritableDatabase().update("Users", values, "_id=?", new String[] {String.valueOf(idUtente)});
		getWritableDatabase().close();
		return rowsAffected == 1;
	}

	public boolean impostaCertificatoUtente(int idUser, Cert cert) {

		Log.d(TAG, "impostaCertificatoUtente(userId: " + idUser );

		ContentValues values = new ContentValues();
		boolean esito = false;
		// id_ starts at 0, so a null cert stores certId 0, which the user readers treat as no
		// certificate. A non-null cert goes through insertCertificato, which returns a new or
		// existing row id, or -1; -1 skips the update and false is returned.
		int id_ = 0;
		if(cert != null)
		{
			id_ = insertCertificato(cert);
		}


		if ((id_ > -1)) {

			values.put("certId", id_);
			int risultato = getWritableDatabase().update("Users", values, "_id=?", new String[]{String.valueOf(idUser)});
			esito = risultato == 1;
			Log.d(TAG, "impostaCertificatoUtente() update certificato (" + esito + ") certId: " + id_);
			getWritableDatabase().close();
		}
		return esito;
	}


	/****INSERTS****/
	public int insertCertificato(Cert cert)
	{
			// Returns the id of the Cert row holding these five values. That is the new row's id,
			// or on a UNIQUE violation the id of the identical existing row found by
			// retrieveIdCert, or -1 on other failures. SQLite treats NULLs as distinct in UNIQUE
			// constraints, so a cert with any null field never conflicts and is inserted again
			// each time.
			Log.d(TAG, "insertCertificato(): " + cert.getAlias());
			Log.d(TAG, "insertCertificato(): " + cert.getActalisAlias());
			Log.d(TAG, "insertCertificato(): " + cert.getCommonName());
			Log.d(TAG, "insertCertificato(): " + cert.getSelectedUrl());
			Log.d(TAG, "insertCertificato(): " + cert.getUserId());

			long id_;
			String[] allColumns =
					{

							"alias",
							"actalis_alias",
							"common_name",
							"selected_url",
							"userId"
					};
			ContentValues values = new ContentValues();
			values.put("alias",cert.getAlias());
			values.put("actalis_alias",cert.getActalisAlias());
			values.put("common_name",cert.getCommonName());
			values.put("selected_url",cert.getSelectedUrl());
			values.put("userId",cert.getUserId());

			Cursor cursor = getReadableDatabase().query("Cert",
					allColumns, null,
					null, null,
					null, null);
			cursor.close();
			try
			{
				// insertOrThrow lets the catch block see the UNIQUE violation, which plain insert
				// would report only as -1.
				id_ = getWritableDatabase().insertOrThrow("Cert", null, values);
				if (id_ < 0)
				{
					Log.d(TAG, "insertCertificato: la insert ha restituito: " + id_);
					getWritableDatabase().close();
					return -1;
				}

			} catch (Exception e)
			{
				if (e.getMessage().contains("UNIQUE constraint failed"))
				{
					Log.e(TAG, "insertCertificato: UNIQUE constraint failed, chiamo la retrieveIdCert ");
					return retrieveIdCert(cert);
				}
				return -1;
			}
			Log.d(TAG, "insertCertificato: la insert ha restituito: " + id_);
			// As in insertDocument, the new id is taken as the largest _id, which AUTOINCREMENT
			// guarantees for the row just inserted.
			cursor = getReadableDatabase().query("Cert",
					new String[]{"_id"}, null,
					null,
					null,
					null, "_id");


			if(cursor != null)
			{
				// ordered by _id, the last inserted record is "cursor.getCount()-1"
				cursor.moveToLast();
				try
				{
					int id = cursor.getInt(0);
					cursor.close();
					getReadableDatabase().close();
					return id;
				} catch (SQLiteException e)
				{
					e.printStackTrace();
					return -1;
				}

			} else
			{
				getReadableDatabase().close();
				return (int) id_;
			}



	}



	/***DELETE***/
	public void cancellaCertificato(Cert autorizzato, int idAutorizzato){
		// Deletes by the Cert's own id when one is given, otherwise by idAutorizzato. Users rows
		// pointing at the deleted row keep their certId, so retrieveCertificato later finds
		// nothing and no certificate is attached to them.
		if(autorizzato==null)
		{
			Log.d(TAG, "cancellaCertificato(Firma: (id): " + idAutorizzato);
			String deleteQuery = "delete from Cert WHERE _id = " + idAutorizzato;
			getWritableDatabase().execSQL(deleteQuery);
		}
		else
		{
			int ID = autorizzato.getId();
			Log.d(TAG, "cancellaCertificato(Firma: (id): " + ID);
			String deleteQuery = "delete from Cert WHERE _id = " + ID;
			getWritableDatabase().execSQL(deleteQuery);
		}

	}


	/****RETRIEVE****/
	public Cert retrieveCertificato(int id_) {

		// An id of 0 or less is only logged and the query still runs. Because AUTOINCREMENT ids
		// start at 1, it finds no row and null is returned.
		if(id_ <= 0)
		{
			Log.e(TAG, "retrieveCertificato((id): " + id_ + " esco" );
		}

		Cert cert = null;

		String[] allColumns =
				{
						"_id",
						"alias",
						"actalis_alias",
						"common_name",
						"selected_url",
						"userId"

				};
		String[] listWhere = new String[1];
		listWhere[0] = id_ + "";
		String where = "_id = ?";
		Cursor cursor = getReadableDatabase().query("Cert",
				allColumns, where,
				listWhere, null,
				null, null);

		if (cursor != null && cursor.getCount() != 0)
		{
			cert = new Cert();
			String userId;
			cursor.moveToFirst();
			cert.setId(cursor.getInt(DatabaseInfo.CERTS_ID_COLUMN));

			cert.setAlias(cursor.getString(DatabaseInfo.CERTS_ALIAS_COLUMN));
			cert.setActalisAlias(cursor.getString(DatabaseInfo.CERTS_ACTALIS_ALIAS_COLUMN));
			cert.setCommonName(cursor.getString(DatabaseInfo.CERTS_COMMON_NAME_COLUMN));
			cert.setSelectedUrl(cursor.getString(DatabaseInfo.CERTS_SELECTED_URL_COLUMN));
			// userId is a text column in Cert, so it is read and kept as a String, unlike the
			// INTEGER userId of Documents.
			userId = cursor.getString(DatabaseInfo.CERTS_USER_ID_COLUMN);
			cert.setUserId(userId);
			// Only the cursor is closed, because retrieveUser, retrieveLoggedUser and
			// retrieveUserNamedLike call this while their own cursor is still open on the same
			// connection.
			cursor.close();

			return cert;

		}
		cursor.close();
		return null;
	}


	/****RETRIEVE ID CERT****/
	public int retrieveIdCert(Cert cert)
		{

			// Returns the _id of the row equal to all five fields of cert, or -1 when none
			// matches. The five values are bound in the same order as the where clause.
			int ID = -1;

			String[] allColumns =
					{
							"_id"

					};

			String where = "alias = ? AND actalis_alias = ? AND common_name = ? AND selected_url = ? AND userId = ?";
			String[] listWhere = new String[5];
			listWhere[0] = cert.getAlias();
			listWhere[1] = cert.getActalisAlias();
			listWhere[2] = cert.getCommonName();
			listWhere[3] = cert.getSelectedUrl();
			listWhere[4] = cert.getUserId();

			Cursor cursor = getReadableDatabase().query("Cert",
					allColumns, where,
					listWhere, null,
					null, null);

			if (cursor != null && cursor.getCount() != 0)
			{

				cursor.moveToFirst();
				// The five-field UNIQUE key allows at most one match, so the first row is the only
				// one.
				ID = cursor.getInt(0);
				Log.d(TAG, "retrieveIdCert(): " + ID);

			}
			// The database is left open here too, since insertCertificato calls this from inside
			// its own error handling.
			cursor.close();


			return ID;
		}


}
