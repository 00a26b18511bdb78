package cn.tallezo.jxgj.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.tallezo.jxgj.R;
import cn.tallezo.jxgj.util.CommonUtil;

/**
 * The app's database: the question bank, the user's progress on it and the signed-in user. It is
 * created from res/raw/question_bank.sql, the schema and the sample bank that ship with the app.
 */
public class DBHelper extends SQLiteOpenHelper {
    private final Context context;

    public DBHelper(Context context) {
        // Version 1: a higher number would call onUpgrade, which throws.
        super(context, "jxgj.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            String script = CommonUtil.streamToString(context.getResources().openRawResource(R.raw.question_bank), "utf-8");
            // Statements are split only at a semicolon that ends a line, so a semicolon inside a
            // line stays within its statement.
            for (String statement : script.split(";\\s*\n")) {
                // Skips the empty piece after the last statement and blank stretches between
                // statements.
                if (!statement.trim().isEmpty()) {
                    db.execSQL(statement);
                }
            }
        } catch (Exception e) {
            // Throwing ends the open; the database is then not marked as created, and onCreate
            // runs again on the next open.
            throw new RuntimeException("cannot create the question bank", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new UnsupportedOperationException("version " + newVersion + " is the first");
    }
}
