// Small working replacement of the ORM com.rennera.ada (outside code that can't be had),
// written from the app's callers.
package com.rennera.ada;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import com.rennera.ada.annotations.TableField;
import com.rennera.ada.exceptions.AdaFrameworkException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * One SQLite database holding one table per entity class. The database is opened on first use
 * (not in the constructor), so a subclass can create its ObjectSets before onPreUpdate runs.
 * Tables are created, and missing columns added, the first time a class is used.
 */
public class ObjectContext {
    static final int BOOL = 1, INT = 2, LONG = 3, DOUBLE = 4, FLOAT = 5, TEXT = 7, DATE = 14,
            BLOB = 20, BITMAP = 21, CHILD = 22, CHILDREN = 23;

    /** Column of a table: an annotated field, its column name and stored kind. */
    static final class Column {
        final Field field;
        final String name;
        final int kind;
        final boolean required;
        final Class<? extends Entity> child;

        Column(Field field, String name, int kind, boolean required, Class<? extends Entity> child) {
            this.field = field; this.name = name; this.kind = kind; this.required = required; this.child = child;
        }
    }

    /** Table of an entity class: its simple class name and the @TableField columns. */
    static final class Table {
        final Class<? extends Entity> type;
        final String name;
        final List<Column> columns = new ArrayList<>();

        Table(Class<? extends Entity> type) {
            this.type = type;
            this.name = type.getSimpleName();
        }
    }

    private final int databaseVersion;
    private final SQLiteOpenHelper helper;
    private final Map<Class<?>, Table> tables = new HashMap<>();
    private final Set<String> ensured = new HashSet<>();
    private SQLiteDatabase upgrading;

    public ObjectContext(Context context, String databaseName, int databaseVersion) throws AdaFrameworkException {
        if (context == null || databaseName == null || databaseVersion < 1) {
            throw new AdaFrameworkException("Invalid context, database name or version");
        }
        this.databaseVersion = databaseVersion;
        this.helper = new SQLiteOpenHelper(context, databaseName, null, databaseVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // tables are created when each entity class is first used
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                upgrading = db;
                try {
                    onPreUpdate(db, oldVersion, newVersion);
                } finally {
                    upgrading = null;
                }
            }

            @Override
            public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // keep the stored data; tables are completed column by column on use
            }
        };
    }

    public int getDatabaseVersion() {
        return databaseVersion;
    }

    /**
     * Called when an existing database has an older version, while it is opened (inside the
     * upgrade transaction). ObjectSets of this context work here; each table gets its missing
     * columns before it is first read or written.
     */
    protected void onPreUpdate(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The open database (the one being upgraded while onPreUpdate runs). */
    synchronized SQLiteDatabase database() throws AdaFrameworkException {
        if (upgrading != null) {
            return upgrading;
        }
        try {
            return helper.getWritableDatabase();
        } catch (RuntimeException e) {
            throw new AdaFrameworkException("Cannot open the database", e);
        }
    }

    /** Mapping of an entity class, built once from its @TableField fields and its superclasses'. */
    synchronized Table table(Class<? extends Entity> type) {
        Table t = tables.get(type);
        if (t != null) {
            return t;
        }
        t = new Table(type);
        Set<String> names = new HashSet<>();
        names.add("id");
        for (Class<?> c = type; c != null && c != Entity.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                TableField a = f.getAnnotation(TableField.class);
                if (a == null || Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                String name = a.name().isEmpty() ? f.getName() : a.name();
                Class<? extends Entity> child = null;
                int kind = kindOf(f.getType());
                if (kind == CHILD) {
                    child = f.getType().asSubclass(Entity.class);
                } else if (kind == CHILDREN) {
                    child = listElement(f);
                    if (child == null) {
                        kind = 0;
                    }
                }
                if (kind == 0) {
                    ADALog.w("ObjectContext", "Field not mapped (unsupported type): " + c.getSimpleName() + "." + f.getName());
                    continue;
                }
                if (names.add(name.toLowerCase(Locale.ROOT))) {
                    f.setAccessible(true);
                    t.columns.add(new Column(f, name, kind, a.required(), child));
                }
            }
        }
        tables.put(type, t);
        for (Column col : t.columns) {
            if (col.child != null) {
                table(col.child);
            }
        }
        return t;
    }

    private static int kindOf(Class<?> c) {
        if (c == Boolean.class || c == boolean.class) return BOOL;
        if (c == Integer.class || c == int.class) return INT;
        if (c == Long.class || c == long.class) return LONG;
        if (c == Double.class || c == double.class) return DOUBLE;
        if (c == Float.class || c == float.class) return FLOAT;
        if (c == String.class) return TEXT;
        if (Date.class.isAssignableFrom(c)) return DATE;
        if (c == byte[].class) return BLOB;
        if (c == Bitmap.class) return BITMAP;
        if (Entity.class.isAssignableFrom(c)) return CHILD;
        if (List.class.isAssignableFrom(c)) return CHILDREN;
        return 0;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Entity> listElement(Field f) {
        Type g = f.getGenericType();
        if (g instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) g).getActualTypeArguments();
            if (args.length == 1 && args[0] instanceof Class && Entity.class.isAssignableFrom((Class<?>) args[0])) {
                return (Class<? extends Entity>) args[0];
            }
        }
        return null;
    }

    /** Creates the table (and its nested ones) if missing and adds missing columns. */
    synchronized void ensure(SQLiteDatabase db, Table t) throws AdaFrameworkException {
        if (ensured.contains(t.name)) {
            return;
        }
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS \"" + t.name + "\" (\"ID\" INTEGER PRIMARY KEY AUTOINCREMENT)");
            Set<String> present = new HashSet<>();
            try (Cursor c = db.rawQuery("PRAGMA table_info(\"" + t.name + "\")", null)) {
                int nameIndex = c.getColumnIndexOrThrow("name");
                while (c.moveToNext()) {
                    present.add(c.getString(nameIndex).toLowerCase(Locale.ROOT));
                }
            }
            for (Column col : t.columns) {
                if (!present.contains(col.name.toLowerCase(Locale.ROOT))) {
                    db.execSQL("ALTER TABLE \"" + t.name + "\" ADD COLUMN \"" + col.name + "\" " + sqlType(col.kind));
                }
            }
        } catch (RuntimeException e) {
            throw new AdaFrameworkException("Cannot create table " + t.name, e);
        }
        ensured.add(t.name);
        for (Column col : t.columns) {
            if (col.child != null) {
                ensure(db, table(col.child));
            }
        }
    }

    private static String sqlType(int kind) {
        switch (kind) {
            case DOUBLE:
            case FLOAT:
                return "REAL";
            case TEXT:
            case CHILDREN:
                return "TEXT";
            case BLOB:
            case BITMAP:
                return "BLOB";
            default:
                return "INTEGER";
        }
    }
}
