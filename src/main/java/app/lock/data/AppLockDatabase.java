/*
 * Keeps the set of locked app packages in one SQLite table, a row per package with an is_blocked
 * flag. blockApp replaces any existing row for a package, unblockApp deletes it, and
 * getBlockedApps reads every row into a map keyed by package name.
 */
package app.lock.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

public class AppLockDatabase extends SQLiteOpenHelper {

    public AppLockDatabase(Context context) {
        super(context,"applock.db",null,1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String table_block_apps = "create table table_block_apps (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, pkg_name text, is_blocked integer)";
        db.execSQL(table_block_apps);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Raising the schema version drops the table, so every stored block entry is lost on
        // upgrade.
        db.execSQL("DROP TABLE IF EXISTS table_block_apps");
        onCreate(db);
    }

    public boolean blockApp(String pkgName){
        SQLiteDatabase database = this.getWritableDatabase();
        // Deleting first keeps blocking idempotent, so blocking the same app twice leaves one row
        // rather than two.
        unblockApp(pkgName);
        ContentValues contentValues = new ContentValues();
        contentValues.put("pkg_name",pkgName);
        contentValues.put("is_blocked",1);
        database.insert("table_block_apps",null,contentValues);
        return true;
    }

    public Map<String,Integer> getBlockedApps(){
        Map<String,Integer> blockApps = new HashMap<>();
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery("select * from table_block_apps",null);
        // On an empty table the cursor is already after the last row, so the loop is skipped and
        // an empty map comes back; a repeated package name overwrites its earlier value.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()){
            blockApps.put(cursor.getString(cursor.getColumnIndex("pkg_name")),cursor.getInt(cursor.getColumnIndex("is_blocked")));
            cursor.moveToNext();
        }
        cursor.close();
        return blockApps;
    }

    public Integer unblockApp(String pkgName){
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns the number of deleted rows, 0 when the package was not stored.
        return db.delete("table_block_apps", "pkg_name= ? ",new String[]{pkgName});
    }


}
