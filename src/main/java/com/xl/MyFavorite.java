/*
 * Stores favourite-friend records in a SQLite table named favrite, inside a database file named
 * after the current user, and supports upserting, listing, checking and deleting them. insert()
 * and exist() open the writable database for each call and close it afterwards. query() and the
 * del() methods keep their handle in the shared db field, which close() releases.
 */
package com.xl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

// 用于存储好友信息表
public class MyFavorite extends SQLiteOpenHelper {
	private static String DB_NAME = "favrite.db";
	private SQLiteDatabase db;
	public static final String TBL_NAME = "favrite";
	public static final String DB_TAG_ID = "xlno";
	public static final String DB_TAG_NICK = "nick";
	public static final String DB_TAG_AGE = "age";
	public static final String DB_TAG_HEAD = "head";
	public static final String DB_TAG_VOICE = "voice";
	public static final String DB_TAG_SEX = "sex";
	public static final String DB_TAG_COMMENT = "comment";
	public static final String DB_TAG_CREDIT = "grad";


	/**
	 * Only _id has a declared type, so SQLite stores every other column value with whatever type
	 * it is given.
	 */
	private static final String CREATE_TBL = " create table favrite(_id integer primary key autoincrement,"
		+ DB_TAG_ID + "," + DB_TAG_NICK + "," + DB_TAG_AGE + "," + DB_TAG_HEAD + ","
		+ DB_TAG_VOICE + "," + DB_TAG_SEX + "," +
		DB_TAG_COMMENT + "," + DB_TAG_CREDIT + ") ";

	MyFavorite(Context context) {
		// The file name comes from MyAppAplication.getName(), so each user name gets its own
		// database file. With version 2 and an empty onUpgrade, an upgrade leaves the existing
		// table untouched.
		super(context, MyAppAplication.getName(), null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		this.db = db;
		db.execSQL(CREATE_TBL);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	//更新或添加表的相关内容
	public void insert(ContentValues values, boolean isinsert) {
		SQLiteDatabase db = this.getWritableDatabase();
		String ID = values.getAsString(DB_TAG_ID);

		// Update mode rewrites every row whose xlno matches. Insert mode first deletes such rows,
		// so inserting the same ID twice leaves a single row.
		if (!isinsert) {
			db.update(TBL_NAME, values, DB_TAG_ID + "=?", new String[] { ID });
			db.close();
			Log.i("MyFavrite", "update");
		} else {
			
			del(ID);
			db = this.getWritableDatabase();
			db.insert(TBL_NAME, null, values);
			db.close();
			Log.i("MyFavrite", "add");
		}
	}

	//查询好友表
	public Cursor query() {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.query(TBL_NAME, null, null, null, "_id", null, "_id desc");
		this.db = db;
		// The cursor starts on the newest row (highest _id), and the database handle stays in the
		// db field until close() is called.
		c.moveToFirst();
		return c;
	}
	
	public boolean exist(String ID) {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.query(TBL_NAME, null, DB_TAG_ID + "=?", new String[] { ID }, null, null, null);
		boolean bool = c.moveToFirst();
		db.close();
		return bool;
	}
	
	public void del(int id) {
		if (db == null || !db.isOpen()) {
			db = this.getWritableDatabase();
		}
		db.delete(TBL_NAME, "_id=?", new String[] { String.valueOf(id) });
	}

	public void del(String ID) {
		if (db == null || !db.isOpen()) {
			db = this.getWritableDatabase();
		}
		db.delete(TBL_NAME, DB_TAG_ID + "=?", new String[] { ID });
	}

	public void close() {
		if (db != null)
			db.close();
		db = null;
	}

}
