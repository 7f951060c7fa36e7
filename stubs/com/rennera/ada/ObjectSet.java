// Small working replacement of the ORM com.rennera.ada (outside code that can't be had),
// written from the app's callers.
package com.rennera.ada;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.rennera.ada.ObjectContext.Column;
import com.rennera.ada.ObjectContext.Table;
import com.rennera.ada.exceptions.AdaFrameworkException;
import com.rennera.ada.validators.ValidationResult;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * A list bound to the table of T. fill() replaces the content with the matching rows (status 0);
 * save() writes every element by its status: 1 insert, 2 update (insert when never stored),
 * 3 delete (and drop it from the list), 0 nothing. Values always go as bound arguments.
 * Nested entities (a field of an Entity type, or a List of them) are rows of their own table;
 * the parent column holds the child's ID (a list: the IDs joined by ",").
 */
public class ObjectSet<T extends Entity> extends ArrayList<T> {
    private final Class<T> type;
    private final ObjectContext context;
    private final Table table;

    public ObjectSet(Class<T> type, ObjectContext context) throws AdaFrameworkException {
        if (type == null || context == null) {
            throw new AdaFrameworkException("ObjectSet needs an entity type and a context");
        }
        this.type = type;
        this.context = context;
        this.table = context.table(type);
    }

    public void fill() throws AdaFrameworkException {
        fill(null, null, null);
    }

    public void fill(String where, String[] whereArgs, String orderBy) throws AdaFrameworkException {
        List<T> rows = search(false, where, whereArgs, orderBy, null, null, null, null);
        clear();
        addAll(rows);
    }

    /** Returns the matching rows as a new list; this set is not changed. */
    public List<T> search(boolean distinct, String where, String[] whereArgs, String orderBy,
                          String groupBy, String having, Integer offset, Integer limit) throws AdaFrameworkException {
        StringBuilder sql = new StringBuilder(distinct ? "SELECT DISTINCT * FROM \"" : "SELECT * FROM \"").append(table.name).append('"');
        if (!isEmpty(where)) sql.append(" WHERE (").append(where).append(')');
        if (!isEmpty(groupBy)) sql.append(" GROUP BY ").append(groupBy);
        if (!isEmpty(having)) sql.append(" HAVING ").append(having);
        if (!isEmpty(orderBy)) sql.append(" ORDER BY ").append(orderBy);
        if (limit != null || offset != null) sql.append(" LIMIT ").append(limit != null ? limit : -1);
        if (offset != null) sql.append(" OFFSET ").append(offset);
        synchronized (context) {
            SQLiteDatabase db = context.database();
            context.ensure(db, table);
            List<T> result = new ArrayList<>();
            try (Cursor c = db.rawQuery(sql.toString(), whereArgs)) {
                while (c.moveToNext()) {
                    result.add(type.cast(read(db, table, c)));
                }
            } catch (RuntimeException e) {
                throw new AdaFrameworkException("Query failed on " + table.name + ": " + e.getMessage(), e);
            }
            return result;
        }
    }

    public void save() throws AdaFrameworkException {
        removeSame(write(new ArrayList<Entity>(this)));
    }

    public void save(T entity) throws AdaFrameworkException {
        List<Entity> one = new ArrayList<>();
        one.add(entity);
        removeSame(write(one));
    }

    private void removeSame(List<Entity> deleted) {
        for (Iterator<T> it = iterator(); it.hasNext(); ) {
            T e = it.next();
            for (Entity d : deleted) {
                if (d == e) {
                    it.remove();
                    break;
                }
            }
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Validates, then writes all valid entities in one transaction; returns the deleted ones. */
    private List<Entity> write(List<Entity> items) throws AdaFrameworkException {
        List<Entity> deleted = new ArrayList<>();
        StringBuilder invalid = new StringBuilder();
        synchronized (context) {
            SQLiteDatabase db = context.database();
            context.ensure(db, table);
            List<Entity> valid = new ArrayList<>();
            for (Entity e : items) {
                if (e != null && validate(table, e)) {
                    valid.add(e);
                } else if (e != null) {
                    invalid.append(table.name).append(": ").append(e.getValidationResultString()).append('\n');
                }
            }
            List<Object[]> undo = new ArrayList<>();
            boolean own = !db.inTransaction();
            if (own) db.beginTransaction();
            try {
                for (Entity e : valid) {
                    if (saveOne(db, table, e, undo)) {
                        deleted.add(e);
                    }
                }
                if (own) db.setTransactionSuccessful();
            } catch (RuntimeException | ReflectiveOperationException ex) {
                for (int i = undo.size() - 1; i >= 0; i--) {
                    Entity e = (Entity) undo.get(i)[0];
                    e.adaId = (Long) undo.get(i)[1];
                    e.adaStatus = (Integer) undo.get(i)[2];
                }
                throw new AdaFrameworkException("Save failed on " + table.name + ": " + ex.getMessage(), ex);
            } finally {
                if (own) db.endTransaction();
            }
        }
        if (invalid.length() > 0) {
            throw new AdaFrameworkException("Validation failed (invalid entities not saved):\n" + invalid);
        }
        return deleted;
    }

    private boolean validate(Table t, Entity e) {
        e.adaValidation.clear();
        if (e.adaStatus != Entity.STATUS_NEW && e.adaStatus != Entity.STATUS_UPDATED) {
            return true;
        }
        for (Column col : t.columns) {
            try {
                if (col.required && col.field.get(e) == null) {
                    e.adaValidation.add(new ValidationResult(col.name, "required value is null"));
                }
            } catch (IllegalAccessException ex) {
                e.adaValidation.add(new ValidationResult(col.name, ex.toString()));
            }
        }
        return e.adaValidation.isEmpty();
    }

    /** Writes one entity (and its nested ones) by its status; returns true when it was deleted. */
    private boolean saveOne(SQLiteDatabase db, Table t, Entity e, List<Object[]> undo) throws ReflectiveOperationException {
        int status = e.adaStatus;
        Long id = e.adaId;
        if (status == Entity.STATUS_NOTHING) {
            return false;
        }
        undo.add(new Object[]{e, id, status});
        if (status == Entity.STATUS_DELETED) {
            if (id != null) {
                deleteRow(db, t, id);
            }
            e.adaId = null;
            return true;
        }
        ContentValues values = values(db, t, e, undo);
        if (status == Entity.STATUS_UPDATED && id != null) {
            db.update("\"" + t.name + "\"", values, "ID = ?", new String[]{String.valueOf(id)});
        } else {
            e.adaId = db.insertOrThrow("\"" + t.name + "\"", null, values);
        }
        e.adaStatus = Entity.STATUS_NOTHING;
        return false;
    }

    /** Deletes a row and, first, the nested rows its child columns point to. */
    private void deleteRow(SQLiteDatabase db, Table t, long id) throws ReflectiveOperationException {
        String[] args = {String.valueOf(id)};
        for (Column col : t.columns) {
            if (col.child == null) {
                continue;
            }
            String ids = null;
            try (Cursor c = db.rawQuery("SELECT \"" + col.name + "\" FROM \"" + t.name + "\" WHERE ID = ?", args)) {
                if (c.moveToFirst() && !c.isNull(0)) {
                    ids = c.getString(0);
                }
            }
            if (ids != null) {
                Table ct = context.table(col.child);
                for (String childId : ids.split(",")) {
                    if (!childId.trim().isEmpty()) {
                        deleteRow(db, ct, Long.parseLong(childId.trim()));
                    }
                }
            }
        }
        db.delete("\"" + t.name + "\"", "ID = ?", args);
    }

    private ContentValues values(SQLiteDatabase db, Table t, Entity e, List<Object[]> undo) throws ReflectiveOperationException {
        ContentValues v = new ContentValues();
        for (Column col : t.columns) {
            Object o = col.field.get(e);
            if (o == null) {
                v.putNull(col.name);
                continue;
            }
            switch (col.kind) {
                case ObjectContext.BOOL: v.put(col.name, ((Boolean) o) ? 1 : 0); break;
                case ObjectContext.INT: v.put(col.name, ((Number) o).intValue()); break;
                case ObjectContext.LONG: v.put(col.name, (Long) o); break;
                case ObjectContext.DOUBLE: v.put(col.name, (Double) o); break;
                case ObjectContext.FLOAT: v.put(col.name, (Float) o); break;
                case ObjectContext.TEXT: v.put(col.name, (String) o); break;
                case ObjectContext.DATE: v.put(col.name, ((Date) o).getTime()); break;
                case ObjectContext.BLOB: v.put(col.name, (byte[]) o); break;
                case ObjectContext.BITMAP: {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    ((Bitmap) o).compress(Bitmap.CompressFormat.PNG, 100, out);
                    v.put(col.name, out.toByteArray());
                    break;
                }
                case ObjectContext.CHILD: {
                    Entity child = (Entity) o;
                    saveChild(db, col, child, e, undo);
                    v.put(col.name, child.adaId);
                    break;
                }
                default: { // CHILDREN
                    StringBuilder ids = new StringBuilder();
                    for (Object item : (List<?>) o) {
                        Entity child = (Entity) item;
                        if (child != null) {
                            saveChild(db, col, child, e, undo);
                            if (child.adaId != null) {
                                ids.append(ids.length() > 0 ? "," : "").append(child.adaId);
                            }
                        }
                    }
                    v.put(col.name, ids.toString());
                }
            }
        }
        return v;
    }

    private void saveChild(SQLiteDatabase db, Column col, Entity child, Entity parent, List<Object[]> undo) throws ReflectiveOperationException {
        Table ct = context.table(col.child);
        try {
            context.ensure(db, ct);
        } catch (AdaFrameworkException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
        if (child.adaId == null && child.adaStatus == Entity.STATUS_NOTHING) {
            child.adaStatus = Entity.STATUS_NEW;
        }
        saveOne(db, ct, child, undo);
        child.adaParent = parent;
    }

    /** Builds an entity of table t from the current cursor row; its status is 0. */
    private Entity read(SQLiteDatabase db, Table t, Cursor c) throws AdaFrameworkException {
        try {
            Constructor<? extends Entity> ctor = t.type.getDeclaredConstructor();
            ctor.setAccessible(true);
            Entity e = ctor.newInstance();
            e.adaId = c.getLong(c.getColumnIndexOrThrow("ID"));
            for (Column col : t.columns) {
                int i = c.getColumnIndex(col.name);
                if (i < 0 || c.isNull(i)) {
                    if (i >= 0 && !col.field.getType().isPrimitive()) {
                        col.field.set(e, null);
                    }
                    continue;
                }
                Object value;
                switch (col.kind) {
                    case ObjectContext.BOOL: value = c.getLong(i) != 0; break;
                    case ObjectContext.INT: value = c.getInt(i); break;
                    case ObjectContext.LONG: value = c.getLong(i); break;
                    case ObjectContext.DOUBLE: value = c.getDouble(i); break;
                    case ObjectContext.FLOAT: value = c.getFloat(i); break;
                    case ObjectContext.TEXT: value = c.getString(i); break;
                    case ObjectContext.DATE: value = new Date(c.getLong(i)); break;
                    case ObjectContext.BLOB: value = c.getBlob(i); break;
                    case ObjectContext.BITMAP: {
                        byte[] b = c.getBlob(i);
                        value = BitmapFactory.decodeByteArray(b, 0, b.length);
                        break;
                    }
                    case ObjectContext.CHILD: value = readChild(db, col, c.getLong(i), e); break;
                    default: { // CHILDREN
                        List<Entity> list = new ArrayList<>();
                        for (String childId : c.getString(i).split(",")) {
                            Entity child = childId.trim().isEmpty() ? null : readChild(db, col, Long.parseLong(childId.trim()), e);
                            if (child != null) {
                                list.add(child);
                            }
                        }
                        value = list;
                    }
                }
                col.field.set(e, value);
            }
            e.adaStatus = Entity.STATUS_NOTHING;
            return e;
        } catch (ReflectiveOperationException ex) {
            throw new AdaFrameworkException("Cannot build " + t.type.getName() + " from a row", ex);
        }
    }

    private Entity readChild(SQLiteDatabase db, Column col, long id, Entity parent) throws AdaFrameworkException {
        Table ct = context.table(col.child);
        context.ensure(db, ct);
        try (Cursor c = db.rawQuery("SELECT * FROM \"" + ct.name + "\" WHERE ID = ?", new String[]{String.valueOf(id)})) {
            if (!c.moveToFirst()) {
                return null;
            }
            Entity child = read(db, ct, c);
            child.adaParent = parent;
            return child;
        }
    }
}
