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
        String[] lines = ScriptRunner.splitString(text == null ? "" : text, '\n');
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() > 0) {
                rows.addElement(ScriptRunner.splitString(line, '\t'));
            }
        }
        cells = new String[rows.size()][];
        rows.copyInto(cells);
        rowCount = cells.length - 1;
    }

    public String getString(int row, int col) {
        return cells[row][col].trim();
    }

    public int getInt(int row, int col) {
        return Integer.parseInt(getString(row, col));
    }
}
