package com.baidu.speech.core;

import java.util.HashMap;

/**
 * A message between the Java layer and a core: a name, typed params and an optional data block.
 */
public class BDSMessage {
    public String m_messageName;
    public HashMap<String, BDSParamBase> m_messageParams;
    public byte[] m_messageData;
    public int m_dataOffset;

    @Override
    public String toString() {
        return "BDSMessage{name=" + m_messageName + ", params=" + m_messageParams
                + ", dataLen=" + (m_messageData == null ? 0 : m_messageData.length) + "}";
    }
}
