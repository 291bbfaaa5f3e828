/*
 * SQLite store shared through one cached instance, kept in four tables: key instructions,
 * granted-user records per lock name, disabled user numbers per lock, and each lock's next user
 * number. Callers obtain it through getInstance. The private insert and list helpers back the
 * single-column writes and reads, and the list queries return rows in insertion order by _id.
 */
package com.garveza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地数据库: 钥匙指令、每把锁的授权用户、被禁用的用户编号和下一个用户编号
 */
public class UserInfoDao extends SQLiteOpenHelper {

	private static UserInfoDao instance;
	private final Context appContext;

	private UserInfoDao(Context context) {
		super(context, "userinfo.db", null, 1);
		appContext = context;
	}

	public static synchronized UserInfoDao getInstance(Context context) {
		Context app = context.getApplicationContext();
		// A new instance is built whenever the application context differs from the cached one, so
		// a helper is not reused across application contexts.
		if (instance == null || instance.appContext != app) {
			instance = new UserInfoDao(app);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 钥匙指令
		db.execSQL("create table instruct (_id integer primary key autoincrement, code text)");
		// 授权用户 "编号,名字,手机号"
		db.execSQL("create table user (_id integer primary key autoincrement, record text, ble text)");
		// 被禁用的用户
		db.execSQL("create table deleted (_id integer primary key autoincrement, number text, ble text)");
		// 每把锁下一个用户编号
		db.execSQL("create table geshu (ble text primary key, id integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** 所有钥匙指令,先加的在前 */
	public List<String> query() {
		return list("select code from instruct order by _id");
	}

	public void add(String code) {
		insert("instruct", "code", code, null);
	}

	/**
	 * Removes every row with this exact code, so a duplicated instruction disappears in one call.
	 */
	public void delete(String code) {
		getWritableDatabase().delete("instruct", "code = ?", new String[] { code });
	}

	public void adds(String record, String blueName) {
		insert("user", "record", record, blueName);
	}

	public List<String> getUserNumberByBle(String blueName) {
		return list("select record from user where ble = ? order by _id", blueName);
	}

	public void deleteAll(String blueName) {
		getWritableDatabase().delete("user", "ble = ?", new String[] { blueName });
	}

	public void addss(String index, String blueName) {
		insert("deleted", "number", index, blueName);
	}

	public List<String> getNumberByBle(String blueName) {
		return list("select number from deleted where ble = ? order by _id", blueName);
	}

	public void deleteAlls(String blueName) {
		getWritableDatabase().delete("deleted", "ble = ?", new String[] { blueName });
	}

	/**
	 * ble is the primary key, so a second insert for the same lock is rejected (insert returns
	 * -1); updateId must change an existing row instead.
	 */
	public void addId(int id, String blueName) {
		ContentValues values = new ContentValues();
		values.put("ble", blueName);
		values.put("id", id);
		getWritableDatabase().insert("geshu", null, values);
	}

	public void updateId(String blueName, int id) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		// Updates nothing if the lock has no row yet, so addId must run first.
		getWritableDatabase().update("geshu", values, "ble = ?", new String[] { blueName });
	}

	/** 这把锁的下一个用户编号,还没有时为 1 */
	public int getgeshuByUserBle(String blueName) {
		Cursor cursor = getReadableDatabase().rawQuery("select id from geshu where ble = ?",
				new String[] { blueName });
		// No row yields 1, so the first user of a lock is number 1, recorded as "001".
		int id = cursor.moveToFirst() ? cursor.getInt(0) : 1;
		cursor.close();
		return id;
	}

	/** 有用户编号的锁 */
	public List<String> queryble() {
		return list("select ble from geshu");
	}

	/**
	 * A null blueName leaves ble unset, which is how instruction rows are written without a lock.
	 */
	private void insert(String table, String column, String value, String blueName) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		if (blueName != null) {
			values.put("ble", blueName);
		}
		getWritableDatabase().insert(table, null, values);
	}

	private List<String> list(String sql, String... args) {
		List<String> result = new ArrayList<String>();
		// Values bind to the ? placeholders in order; with no args the varargs array is empty.
		Cursor cursor = getReadableDatabase().rawQuery(sql, args);
		while (cursor.moveToNext()) {
			result.add(cursor.getString(0));
		}
		cursor.close();
		return result;
	}
}
