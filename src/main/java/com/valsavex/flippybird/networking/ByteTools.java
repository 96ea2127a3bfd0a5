/*
 * Converts an int to its four-byte big-endian form and back, using DataOutputStream and
 * DataInputStream over in-memory byte buffers.
 */
package com.valsavex.flippybird.networking;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Ez az osztály kezeli a bájtokat és konvertálja azokat */
public class ByteTools {
    /**
     * Unboxing a null argument at writeInt throws NullPointerException.
     */
    public static byte[] intToByteArray(Integer in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dOut = new DataOutputStream(bos);
        dOut.writeInt(in);
        dOut.close();

        byte[] ret = bos.toByteArray();
        bos.close();

        return ret;
    }

    /**
     * Reads only the first four bytes; fewer throws EOFException. Example: {0,0,1,0} gives 256.
     */
    public static int byteArrayToInt(byte[] in) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(in);
        DataInputStream dis = new DataInputStream(bis);
        int ret = dis.readInt();

        bis.close();
        dis.close();

        return ret;
    }
}
