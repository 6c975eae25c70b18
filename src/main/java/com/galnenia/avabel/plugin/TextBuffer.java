package com.galnenia.avabel.plugin;

import com.galnenia.avabel.AndroidPluginUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.microedition.khronos.opengles.GL10;

/**
 * Text entries that Unity sets on its own thread and that update draws on the GL thread, each into
 * the texture that Unity made for it.
 * <ul>
 * <li>id: the entry, and the GL texture name that update binds to draw it.</li>
 * <li>First form, a block of cells: font is the font file in the assets (loaded through
 * AndroidPluginUtil.LoadFont), size the font size, maxWidth by maxHeight one cell, the first count
 * strings of text are drawn one a cell, attr[i] is the attribute of cell i (nonzero draws it
 * without the loaded font, as AndroidPluginUtil's disableTF), and newLineAfter is how many cells
 * stand in a row before the next row starts (0 or less: all in one row).</li>
 * <li>Second form, one string at (x, y) of the texture: format is its attribute as attr above and
 * base its font size; its cell is as wide as the text measures and base * 5 / 4 high.</li>
 * </ul>
 * An entry drawn once is drawn again only when it changes or after invalidateAll.
 */
public class TextBuffer {

    public synchronized void setEntry(int id, String font, int size, int maxWidth, int maxHeight,
                                      String[] text, int[] attr, int count, int newLineAfter) {
        put(id, new Entry(font, size, 0, 0, maxWidth, maxHeight, text, attr, count, newLineAfter));
    }

    public synchronized void setEntry(int id, String text, int x, int y, int format, int base) {
        int width = (int) Math.ceil(AndroidPluginUtil.MeasureText(text, base, format != 0));
        put(id, new Entry(null, base, x, y, width, base * 5 / 4,
                new String[] { text }, new int[] { format }, 1, 0));
    }

    public synchronized void removeEntry(int id) {
        mEntries.remove(id);
    }

    public synchronized void invalidateAll() {
        for (Entry entry : mEntries.values()) {
            entry.drawn = false;
        }
    }

    /**
     * Draws the entries not drawn yet. Runs on the GL thread before each frame.
     */
    public synchronized void update(GL10 gl) {
        for (Map.Entry<Integer, Entry> e : mEntries.entrySet()) {
            Entry entry = e.getValue();
            if (entry.drawn) {
                continue;
            }
            gl.glBindTexture(GL10.GL_TEXTURE_2D, e.getKey());
            if (entry.font != null && entry.font.length() > 0) {
                AndroidPluginUtil.LoadFont(entry.font);
            }
            for (int i = 0; i < entry.count; i++) {
                int column = entry.newLineAfter > 0 ? i % entry.newLineAfter : i;
                int row = entry.newLineAfter > 0 ? i / entry.newLineAfter : 0;
                AndroidPluginUtil.CreateTextRasterDirect(GL10.GL_TEXTURE_2D,
                        entry.x + column * entry.width, entry.y + row * entry.height,
                        entry.width, entry.height, entry.size, entry.text[i], entry.attr[i] != 0);
            }
            entry.drawn = true;
        }
    }

    private void put(int id, Entry entry) {
        Entry old = mEntries.get(id);
        if (old != null && old.drawn && old.sameAs(entry)) {
            return;
        }
        mEntries.put(id, entry);
    }

    private static class Entry {
        final String font;
        final int size, x, y, width, height, count, newLineAfter;
        final String[] text;
        final int[] attr;
        boolean drawn;

        Entry(String font, int size, int x, int y, int width, int height,
              String[] text, int[] attr, int count, int newLineAfter) {
            this.font = font;
            this.size = size;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.text = text;
            this.attr = attr;
            this.count = count;
            this.newLineAfter = newLineAfter;
        }

        boolean sameAs(Entry o) {
            return Objects.equals(font, o.font) && size == o.size && x == o.x && y == o.y
                    && width == o.width && height == o.height && count == o.count
                    && newLineAfter == o.newLineAfter && Arrays.equals(text, o.text)
                    && Arrays.equals(attr, o.attr);
        }
    }

    private final Map<Integer, Entry> mEntries = new HashMap<Integer, Entry>();
}
