/*
 * Stores app settings as text key-value pairs in the impostazioni table and a set of integer ids
 * in the played table, both in one SQLite file that SQLiteOpenHelper opens when a method first
 * asks for it. Callers create a helper, call getValue, putValue or the played methods, then close
 * it; each method fetches the database itself. getValue, isPlayed and addPlayed turn errors into
 * null, false or -1, while deleteValue and deletePlayed let exceptions through.
 */
package it.nordavik.videoplayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "mydatabasevp.db";
	/**
	 * Raising this makes SQLiteOpenHelper run onUpgrade on older files; onCreate runs only for a
	 * file that does not exist yet.
	 */
	private static final int DATABASE_VERSION = 4;
	private static final String DATABASE_CREATE = "create table IF NOT EXISTS impostazioni (key text primary key , value text);";
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
		// Both tables are created here, so a new database needs no upgrade step.
		db.execSQL("create table IF NOT EXISTS played(id int primary key);");
	}

    /**
     * Returns the new row id, or -1 when the insert fails; an id already present breaks the
     * primary key, so adding the same id twice gives -1 the second time.
     */
    public long addPlayed(int id){
        long result=-1;
        try{
            ContentValues initialValues=new ContentValues();
            initialValues.put("id", id);
            SQLiteDatabase db=this.getWritableDatabase();
            result=db.insertOrThrow("played", null, initialValues);
        }catch (RuntimeException e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Removes every played id; returns true only if at least one row was deleted.
     */
    public boolean deletePlayed(){
        boolean deleted=false;
        SQLiteDatabase db=this.getWritableDatabase();
        deleted=(db.delete("played", null, null)>0);
        return deleted;
    }
	
	/**
	 * Works as a replace: any old row for the key is deleted, then the pair is inserted. On any
	 * failure the delete and insert are tried once more, and -1 is returned if the second insert
	 * also fails.
	 */
	public long putValue(String key, String value){
		long result=-1;
        ContentValues initialValues=new ContentValues();
        initialValues.put("key", key);
        initialValues.put("value", value);
        try{
            this.deleteValue(key);
            SQLiteDatabase db=this.getWritableDatabase();
            result=db.insertOrThrow("impostazioni", null, initialValues);
        }catch(Exception e){
            this.deleteValue(key);
            try{
                SQLiteDatabase db=this.getWritableDatabase();
                result=db.insertOrThrow("impostazioni", null, initialValues);
            }catch(Exception e1){
            }
        }
		return result;
	}
	
	public boolean deleteValue(String key){
		boolean deleted=false;
		SQLiteDatabase db=this.getWritableDatabase();
		// String.valueOf turns a null key into the text null, so a null key matches a row stored
		// under that text.
		deleted=(db.delete("impostazioni", "key = ?", new String[]{String.valueOf(key)})>0);
		return deleted;	
	}

    public boolean isPlayed(int id){
        boolean result=false;
        try{
            SQLiteDatabase db=this.getReadableDatabase();
            String columns[]=new String[]{"id"};
            // The int id goes straight into the clause. Any matching row counts as played, and an
            // error gives false.
            Cursor c=db.query("played",columns,"id = "+id,null,null,null,null);
            if (c!=null && c.getCount()>0) {
                result=true;
            }
            if (c!=null) c.close();
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

	public String getValue(String key){
		String result=null;
		Cursor c=null;
		try{
			SQLiteDatabase db=this.getReadableDatabase();
			String columns[]=new String[]{"value"};
			// Returns the first row's value, or null when the key is missing or the query fails;
			// the cursor is closed in finally on every path.
			c=db.query("impostazioni",columns,"key = ?",new String[]{String.valueOf(key)},null,null,null);
			if (c!=null && c.getCount()>0) {
				c.moveToFirst();
				result=c.getString(c.getColumnIndex("value"));
			}
		}catch(Exception e){
		}finally{
			if (c!=null) c.close();
		}
		return result;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 2 or 3 to 3 or 4 only adds the played table, and 1 clears images and adds it. Any other
        // step drops and recreates the settings table, losing stored values.
        if ((newVersion==3 || newVersion==4) && (oldVersion==2 || oldVersion==3)){
            db.execSQL("create table IF NOT EXISTS played(id int primary key);");
        }else if (oldVersion==1){
            ImageManager.removeAll();
            db.execSQL("create table IF NOT EXISTS played(id int primary key);");
        }else{
            db.execSQL("DROP TABLE IF EXISTS impostazioni");
            this.onCreate(db);
        }
        // Seeds defaults for databases from version 3 or older. An existing key breaks the primary
        // key and the exception is ignored, so stored values win; each insert is tried on its own.
        if (oldVersion<=3){
            try{
                db.execSQL("INSERT INTO impostazioni VALUES ('noplay_last_played','S')");
            }catch (Exception e){}
            try{
                db.execSQL("INSERT INTO impostazioni VALUES ('random','S')");
            }catch (Exception e){}
            try{
                db.execSQL("INSERT INTO impostazioni VALUES ('startBack','S')");
            }catch (Exception e){}
        }

	}

    @Override
    public void close() {
        try {
            super.close();
        }catch (SQLiteException e){
            return;
        }catch (Exception e1){
            return;
        }
    }
}
