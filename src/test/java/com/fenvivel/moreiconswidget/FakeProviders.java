/*
 * Stands in for the device's contacts and browser content providers with fixed in-memory rows, so
 * picker screens can be tested under Robolectric. Table turns a query Uri into path segments and
 * asks the subclass for the column set and rows of that path. It then filters the rows and
 * projects them into a MatrixCursor. Every cursor it creates is added to the shared OPENED list,
 * which tests clear before each run and later inspect to see that callers closed them.
 */
package com.fenvivel.moreiconswidget;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's contacts and browser providers, played by the host with a few rows.
 */
public class FakeProviders {

	/** A table of rows, each a column map; queries match "_id" from the path or a "col = n" selection. */
	/** Every cursor the providers handed out since the last clear. */
	static final List<Cursor> OPENED = new ArrayList<Cursor>();

	/**
	 * Subclasses supply columns and rows for each path. The first column of every row must be the
	 * id, because query compares row[0] against a trailing numeric path segment.
	 */
	abstract static class Table extends ContentProvider {
		abstract Object[][] rows(List<String> path);

		abstract String[] columns(List<String> path);

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Copied so the id segment can be removed below without changing the Uri.
			List<String> path = new ArrayList<String>(uri.getPathSegments());
			String[] columns = columns(path);
			// A null column set, which Contacts gives for photo paths, makes query return no
			// cursor, and nothing is recorded in OPENED.
			if (columns == null) {
				return null;
			}
			String idFilter = null;
			String last = path.get(path.size() - 1);
			// A numeric last segment becomes an id filter and is dropped. For example, contacts/8
			// keeps only the row whose id prints as "8", and rows() sees just [contacts].
			if (last.matches("\\d+")) {
				idFilter = last;
				path.remove(path.size() - 1);
			}
			String[] selected = projection == null ? columns : projection;
			MatrixCursor cursor = new MatrixCursor(selected);
			OPENED.add(cursor);
			for (Object[] row : rows(path)) {
				if (idFilter != null && !String.valueOf(row[0]).equals(idFilter)) continue;
				// Only a simple "col = value" selection is applied, compared as strings. For
				// example, "contact_id = 7" keeps rows whose contact_id prints as "7". A selection
				// starting with "bookmark" is ignored, so every bookmark row is returned.
				if (selection != null && selection.contains("=") && !selection.startsWith("bookmark")) {
					String[] parts = selection.split("=");
					int col = indexOf(columns, parts[0].trim());
					if (!String.valueOf(row[col]).equals(parts[1].trim())) continue;
				}
				Object[] out = new Object[selected.length];
				for (int i = 0; i < selected.length; i++) {
					// Projection names are matched case-insensitively, and an unknown name throws
					// IllegalArgumentException from indexOf.
					out[i] = row[indexOf(columns, selected[i])];
				}
				cursor.addRow(out);
			}
			return cursor;
		}

		static int indexOf(String[] columns, String name) {
			for (int i = 0; i < columns.length; i++) {
				if (columns[i].equalsIgnoreCase(name)) return i;
			}
			throw new IllegalArgumentException("no column " + name);
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	public static class Contacts extends Table {
		static final String[] PEOPLE = {"_id", "display_name", "has_phone_number"};
		static final String[] DATA = {"_id", "contact_id", "display_name", "data1", "data2"};

		@Override
		String[] columns(List<String> path) {
			// Paths starting with contacts use the people columns, and every other non-photo path
			// uses the data columns.
			if (path.get(path.size() - 1).equals("photo")) return null;
			return path.get(0).equals("contacts") ? PEOPLE : DATA;
		}

		@Override
		Object[][] rows(List<String> path) {
			if (path.get(0).equals("contacts")) {
				// Ids 7 to 10 are what the data rows' contact_id values point at. One person has a
				// null name and one has has_phone_number "0".
				return new Object[][] {{7L, "Bob", "1"}, {8L, "Ann", "1"}, {9L, "Zed", "0"}, {10L, null, "1"}};
			}
			// The second path segment chooses the phone rows, and any other data path yields the
			// single email row.
			if (path.get(1).equals("phones")) {
				return new Object[][] {{31L, 8L, "Ann", "5551234", 2}, {32L, 7L, "Bob", "5559999", 1}, {33L, 7L, "Bob", "5550000", 3}};
			}
			return new Object[][] {{41L, 9L, "Zed", "zed@example.com", 1}};
		}
	}

	public static class Bookmarks extends Table {
		static final String[] COLUMNS = {"_id", "url", "title", "favicon"};

		@Override
		String[] columns(List<String> path) {
			return COLUMNS;
		}

		@Override
		Object[][] rows(List<String> path) {
			return new Object[][] {{1L, "http://example.com/news", "News", null}, {2L, "http://example.org/", "Org", null}};
		}
	}
}
