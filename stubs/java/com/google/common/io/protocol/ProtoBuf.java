/*
 * Stand-in for the outside ProtoBuf class: a protocol buffer message whose fields are kept by tag,
 * each single or repeated, holding integers, booleans, text, bytes and nested messages, written and
 * read in the protocol buffer wire encoding.
 */
package com.google.common.io.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ProtoBuf {
    private static final int WIRE_VARINT = 0;
    private static final int WIRE_DATA = 2;
    private static final int WIRE_START_GROUP = 3;
    private static final int WIRE_END_GROUP = 4;

    private final ProtoBufType mType;
    private final TreeMap<Integer, List<Object>> mValues = new TreeMap<Integer, List<Object>>();

    public ProtoBuf(ProtoBufType type) {
        mType = type == null ? new ProtoBufType() : type;
    }

    public boolean has(int tag) {
        return getCount(tag) > 0;
    }

    public int getCount(int tag) {
        List<Object> values = mValues.get(tag);
        return values == null ? 0 : values.size();
    }

    public ProtoBuf addNewProtoBuf(int tag) {
        ProtoBuf child = new ProtoBuf(mType.getMessageType(tag));
        values(tag).add(child);
        return child;
    }

    public ProtoBuf getProtoBuf(int tag) {
        return getProtoBuf(tag, 0);
    }

    public ProtoBuf getProtoBuf(int tag, int index) {
        return (ProtoBuf) mValues.get(tag).get(index);
    }

    public long getLong(int tag) {
        return (Long) mValues.get(tag).get(0);
    }

    public int getInt(int tag) {
        return (int) getLong(tag);
    }

    public boolean getBool(int tag) {
        return getLong(tag) != 0;
    }

    public String getString(int tag) {
        Object value = mValues.get(tag).get(0);
        return value instanceof String ? (String) value
                : new String((byte[]) value, StandardCharsets.UTF_8);
    }

    public byte[] getBytes(int tag) {
        Object value = mValues.get(tag).get(0);
        return value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8)
                : (byte[]) value;
    }

    public void setLong(int tag, long value) {
        set(tag, value);
    }

    public void setInt(int tag, int value) {
        set(tag, (long) value);
    }

    public void setBool(int tag, boolean value) {
        set(tag, value ? 1L : 0L);
    }

    public void setString(int tag, String value) {
        set(tag, value);
    }

    public void setBytes(int tag, byte[] value) {
        set(tag, value);
    }

    public void remove(int tag, int index) {
        List<Object> values = mValues.get(tag);
        values.remove(index);
        if (values.isEmpty()) {
            mValues.remove(tag);
        }
    }

    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        outputTo(out);
        return out.toByteArray();
    }

    private void outputTo(OutputStream out) throws IOException {
        for (Map.Entry<Integer, List<Object>> field : mValues.entrySet()) {
            int tag = field.getKey();
            for (Object value : field.getValue()) {
                if (value instanceof Long) {
                    // This stub writes every number as a plain varint whatever the field's
                    // declared type, unlike the library's ProtoBuf, which writes fixed-width and
                    // zigzag types in their own encodings.
                    writeVarint(out, tag << 3 | WIRE_VARINT);
                    writeVarint(out, (Long) value);
                } else if (value instanceof ProtoBuf
                        && mType.getType(tag) == ProtoBufType.TYPE_GROUP) {
                    writeVarint(out, tag << 3 | WIRE_START_GROUP);
                    ((ProtoBuf) value).outputTo(out);
                    writeVarint(out, tag << 3 | WIRE_END_GROUP);
                } else {
                    byte[] data = value instanceof ProtoBuf ? ((ProtoBuf) value).toByteArray()
                            : value instanceof String
                            ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value;
                    writeVarint(out, tag << 3 | WIRE_DATA);
                    writeVarint(out, data.length);
                    out.write(data);
                }
            }
        }
    }

    private ProtoBuf parse(byte[] data) throws IOException {
        return parse(new ByteArrayInputStream(data));
    }

    public ProtoBuf parse(InputStream in) throws IOException {
        parse(in, -1);
        return this;
    }

    /** Reads fields until the end of the stream, or until the end marker of group endTag. */
    private void parse(InputStream in, int endTag) throws IOException {
        while (true) {
            int first = in.read();
            if (first < 0) {
                if (endTag >= 0) {
                    throw new EOFException("Unterminated group " + endTag);
                }
                return;
            }
            long key = readVarint(in, first);
            int tag = (int) (key >>> 3);
            switch ((int) key & 7) {
                case WIRE_VARINT:
                    values(tag).add(readVarint(in, in.read()));
                    break;
                case WIRE_DATA:
                    byte[] data = new byte[(int) readVarint(in, in.read())];
                    if (in.readNBytes(data, 0, data.length) != data.length) {
                        throw new EOFException("Truncated field " + tag);
                    }
                    values(tag).add(mType.getType(tag) == ProtoBufType.TYPE_MESSAGE
                            ? new ProtoBuf(mType.getMessageType(tag)).parse(data) : data);
                    break;
                case WIRE_START_GROUP:
                    ProtoBuf group = new ProtoBuf(mType.getMessageType(tag));
                    group.parse(in, tag);
                    values(tag).add(group);
                    break;
                case WIRE_END_GROUP:
                    if (tag != endTag) {
                        throw new IOException("Unexpected end of group " + tag);
                    }
                    return;
                default:
                    // Wire types 1 and 5 (fixed 64-bit and fixed 32-bit) end up here and throw in
                    // this stub, unlike the library's ProtoBuf, which reads them.
                    throw new IOException("Unsupported wire type in key " + key);
            }
        }
    }

    private List<Object> values(int tag) {
        return mValues.computeIfAbsent(tag, t -> new ArrayList<Object>());
    }

    private void set(int tag, Object value) {
        List<Object> values = values(tag);
        values.clear();
        values.add(value);
    }

    private static void writeVarint(OutputStream out, long value) throws IOException {
        while ((value & ~0x7FL) != 0) {
            out.write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }

    private static long readVarint(InputStream in, int b) throws IOException {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (b < 0) {
                throw new EOFException("Truncated varint");
            }
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
            b = in.read();
        }
    }
}
