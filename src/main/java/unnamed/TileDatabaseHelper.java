/*
 * Opens a SQLite database at the given path that holds tile blobs keyed by zoom level, column and
 * row, plus name and value metadata. The schema version is fixed at 1, and any upgrade drops both
 * tables and recreates them empty.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TileDatabaseHelper extends SQLiteOpenHelper {
    @Override
    public void onCreate(SQLiteDatabase db) {
        final String tile_table_sql = "CREATE TABLE IF NOT EXISTS tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB); ";
        db.execSQL(tile_table_sql);
        final String metadata_table_sql = "CREATE TABLE IF NOT EXISTS metadata (name TEXT, value TEXT);";
        db.execSQL(metadata_table_sql);
        // The unique index allows at most one row per zoom, column and row; the metadata index
        // does the same for each name.
        final String tile_index_sql = "CREATE UNIQUE INDEX IF NOT EXISTS tile_index ON tiles (zoom_level, tile_column, tile_row);";
        db.execSQL(tile_index_sql);
        final String metadata_index_sql = "CREATE UNIQUE INDEX IF NOT EXISTS metadata_index ON metadata (name);";
        db.execSQL(metadata_index_sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        final String drop_tile_table_sql = "DROP TABLE IF EXISTS tiles";
        db.execSQL(drop_tile_table_sql);
        final String drop_metadata_table_sql = "DROP TABLE IF EXISTS metadata";
        db.execSQL(drop_metadata_table_sql);
        onCreate(db);
    }

    protected TileDatabaseHelper(Context context, String path) {
        super(context, path, null, 1);
    }
}
