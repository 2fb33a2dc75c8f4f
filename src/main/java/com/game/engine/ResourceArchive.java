/*
 * Loads a packed resource file fully into memory and serves its entries by name as raw bytes,
 * images or decoded text. The constructor reads the archive once. Every lookup then scans the name
 * table, comparing the requested path with "/" plus each stored name, so callers pass names such
 * as "/main.s". If loading fails before the name table exists, lookups report the entry as absent.
 */
package com.game.engine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ResourceArchive {
    private String archivePath;
    private byte[][] entries;
    private String[] names;

    public ResourceArchive(String path) {
        load(path);
    }

    /**
     * Reads a 4-byte big-endian length and then a block of that length divided by 10; for example,
     * a header of 5000 reads 500 bytes. The block holds an entry count, then for each entry a UTF
     * name, an int length and that many bytes. Any exception returns false, which the constructor
     * ignores.
     */
    private boolean load(String path) {
        boolean result = true;
        try {
            this.archivePath = path;
            DataInputStream is = new DataInputStream("".getClass().getResourceAsStream(path));
            byte header[] = new byte[4];
            is.readFully(header);
            int len = (header[0] & 0xFF) << 24 | (header[1] & 0xFF) << 16 | (header[2] & 0xFF) << 8
                    | (header[3] & 0xFF);
            byte block[] = new byte[len / 10];
            is.readFully(block);
            is.close();
            ByteArrayInputStream stream = new ByteArrayInputStream(block);
            DataInputStream dis = new DataInputStream(stream);
            int size = dis.readInt();
            this.entries = new byte[size][];
            this.names = new String[size];
            for (int i = 0; i < size; i++) {
                this.names[i] = dis.readUTF();
                len = dis.readInt();
                this.entries[i] = new byte[len];
                dis.readFully(this.entries[i]);
            }
            dis.close();
            System.gc();
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Returns null if the name is absent or the bytes fail to decode as an image.
     */
    public final Image getImage(String s) {
        Image image = null;
        int id = indexOf(s);
        if (id == -1) {
            return null;
        }

        try {
            image = Image.createImage(this.entries[id], 0, this.entries[id].length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;

    }

    /**
     * An absent name gives null bytes, which throws here and is turned into null. An empty entry
     * also ends in null.
     */
    public final String getText(String name) {
        try {
            byte bytes[] = getBytes(name);
            return decodeUtf(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    public final byte[] getBytes(String name) {
        int index = indexOf(name);
        if ((index < 0) || (index >= this.entries.length)) {
            return null;
        }
        return this.entries[index];
    }

    public final boolean contains(String s) {
        if (indexOf(s) > -1) {
            return true;
        }
        return false;
    }

    /**
     * Linear, case-sensitive search. The caller's string must equal "/" plus the stored name. With
     * duplicate names, the first one wins.
     */
    private int indexOf(String s) {
        if (s == null) {
            return -1;
        }
        if (this.names == null) {
            System.out.println("o(︶︿︶)o------>>" + this.archivePath + ":名字有问题");
            return -1;
        }
        for (int i = 0; i < this.names.length; i++) {
            if (("/" + this.names[i]).equals(s)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Decodes one- to three-byte UTF-8 sequences into chars. The first decoded char is always
     * dropped, so the bytes of "\rab" give "ab".
     */
    private static String decodeUtf(byte[] bs, int offset, int length) {
        // Each char consumes at least one byte, so twice the byte count is more room than needed.
        char[] cs = new char[length << 1];
        int i = 0, j = 0;
        while (i < length) {
            char c;
            try {
                // A lead byte with its high bit set starts a multi-byte sequence: three bytes if
                // the 0x20 bit is also set, otherwise two.
                if ((bs[i] & 0x80) != 0) {
                    if ((bs[i] & 0x20) != 0) {
                        c = (char) (((bs[i] & 0xF) << 12) + ((char) (bs[i + 1] & 0x3F) << 6) + (bs[i + 2] & 0x3F));
                        i += 3;
                    } else {
                        c = (char) (((bs[i] & 0x1F) << 6) + (bs[i + 1] & 0x3F));
                        i += 2;
                    }
                } else {
                    c = (char) bs[i];
                    i++;
                }
                cs[j++] = c;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new String(cs, 1, j - 1);
    }

}
