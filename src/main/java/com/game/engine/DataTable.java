package com.game.engine;

import java.util.Vector;

/**
 * Table saved as text: one row a line, cells split by tabs. Line 0 holds the column names, so the
 * data rows are 1 to rowCount.
 */
public final class DataTable {
    public int rowCount;
    private String[][] cells;

    public DataTable(String name, ResourceArchive archive) {
        Vector rows = new Vector();
        String text = archive.getText(name);
        int start = 0;
        while (text != null && start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            if (line.length() > 0) {
                rows.addElement(split(line));
            }
            start = end + 1;
        }
        cells = new String[rows.size()][];
        rows.copyInto(cells);
        rowCount = cells.length - 1;
    }

    private static String[] split(String line) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = line.indexOf('\t', start)) >= 0) {
            parts.addElement(line.substring(start, end).trim());
            start = end + 1;
        }
        parts.addElement(line.substring(start).trim());
        String[] row = new String[parts.size()];
        parts.copyInto(row);
        return row;
    }

    public String getString(int row, int col) {
        return cells[row][col];
    }

    public int getInt(int row, int col) {
        return Integer.parseInt(getString(row, col));
    }
}
