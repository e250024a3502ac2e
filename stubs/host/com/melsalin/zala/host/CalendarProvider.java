package com.melsalin.zala.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Host stand-in: the phone's calendar provider (CalendarContract), in memory: the calendars and
 * events tables, each row the values it was given and an _id. Rows are picked by the URI's id and a
 * selection of "column = ?" or "column = value" terms joined by AND, as the app's calendar code
 * writes them. A deleted calendar takes its events with it, as on a phone. Each added or deleted
 * row is printed, as the phone's calendar would show it.
 */
public class CalendarProvider extends ContentProvider {
    final Map<String, List<ContentValues>> tables = new HashMap<>();
    long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    List<ContentValues> table(Uri uri) {
        String name = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        if (!name.equals("calendars") && !name.equals("events")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return tables.computeIfAbsent(name, key -> new ArrayList<>());
    }

    /** The rows of the URI's table that its id, when it has one, and the selection pick. */
    List<ContentValues> rows(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>(selectionArgs == null ? new ArrayList<>() : Arrays.asList(selectionArgs));
        String where = selection == null ? "" : selection;
        if (uri.getPathSegments().size() > 1) {
            where = CalendarContract.Events._ID + " = ?" + (where.trim().isEmpty() ? "" : " AND " + where);
            args.add(0, uri.getLastPathSegment());
        }
        List<ContentValues> found = new ArrayList<>();
        for (ContentValues row : table(uri)) {
            Iterator<String> arg = args.iterator();
            boolean match = true;
            for (String term : where.split("(?i)\\s+AND\\s+")) {
                if (term.trim().isEmpty()) {
                    continue;
                }
                String[] sides = term.split("=", 2);
                if (sides.length < 2) {
                    throw new IllegalArgumentException("Unsupported selection: " + selection);
                }
                String value = sides[1].trim().equals("?") ? arg.next() : sides[1].trim().replaceAll("^'(.*)'$", "$1");
                match &= value.equals(row.getAsString(sides[0].trim()));
            }
            if (match) {
                found.add(row);
            }
        }
        return found;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> found = rows(uri, selection, selectionArgs);
        Set<String> columns = new LinkedHashSet<>();
        for (ContentValues row : found) {
            columns.addAll(row.keySet());
        }
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : columns.toArray(new String[0]));
        for (ContentValues row : found) {
            MatrixCursor.RowBuilder values = cursor.newRow();
            for (String column : cursor.getColumnNames()) {
                values.add(row.get(column));
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put(CalendarContract.Events._ID, ++lastId);
        table(uri).add(row);
        print("added", uri, row);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), lastId);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> found = rows(uri, selection, selectionArgs);
        for (ContentValues row : found) {
            table(uri).remove(row);
            print("deleted", uri, row);
            if (uri.getPathSegments().get(0).equals("calendars")) {
                delete(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.CALENDAR_ID + " = ?", new String[]{row.getAsString(CalendarContract.Calendars._ID)});
            }
        }
        return found.size();
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<ContentValues> found = rows(uri, selection, selectionArgs);
        for (ContentValues row : found) {
            row.putAll(values);
        }
        return found.size();
    }

    static void print(String change, Uri uri, ContentValues row) {
        if (uri.getPathSegments().get(0).equals("calendars")) {
            System.out.println("Calendar: calendar " + row.get(CalendarContract.Calendars._ID) + " \""
                    + row.get(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME) + "\" " + change);
        } else {
            Long start = row.getAsLong(CalendarContract.Events.DTSTART);
            System.out.println("Calendar: event " + row.get(CalendarContract.Events._ID) + " \"" + row.get(CalendarContract.Events.TITLE) + "\" "
                    + (start == null ? "" : "at " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(start)) + " ")
                    + "in calendar " + row.get(CalendarContract.Events.CALENDAR_ID) + " " + change);
        }
    }
}
