/*
 * Stand-in for the outside ProtoBufType class: the declared kind of each field tag of a message,
 * with the type of each nested group or message, so that ProtoBuf can parse wire data.
 */
package com.google.common.io.protocol;

import java.util.HashMap;
import java.util.Map;

public class ProtoBufType {
    /** A varint: int, long or boolean. */
    public static final int TYPE_INT = 0;
    /** Length-delimited bytes or text. */
    public static final int TYPE_DATA = 2;
    /** A nested message encoded inline between start- and end-group markers. */
    public static final int TYPE_GROUP = 3;
    /** A nested message encoded as length-delimited bytes. */
    public static final int TYPE_MESSAGE = 4;

    private final Map<Integer, Integer> mTypes = new HashMap<Integer, Integer>();
    private final Map<Integer, ProtoBufType> mMessageTypes = new HashMap<Integer, ProtoBufType>();

    /** Declares a field; messageType is the type of a group or message field, else null. */
    public ProtoBufType addElement(int type, int tag, ProtoBufType messageType) {
        mTypes.put(tag, type);
        if (messageType != null) {
            mMessageTypes.put(tag, messageType);
        }
        return this;
    }

    int getType(int tag) {
        Integer type = mTypes.get(tag);
        return type == null ? -1 : type;
    }

    ProtoBufType getMessageType(int tag) {
        return mMessageTypes.get(tag);
    }
}
