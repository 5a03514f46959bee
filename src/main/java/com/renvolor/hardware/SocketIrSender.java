/*
 * Sends IR commands as raw bytes over TCP to a device at a fixed IP and port 6091. send swaps the
 * caller's hex code for a built-in frame when desc names one of ten keys (HOME, RETURN, OK,
 * arrows, VOL+/-, POWER), converts the hex to bytes, then opens a socket, writes and closes it on
 * a new background thread. The returned value is the initial false; the network outcome is only
 * logged inside that thread.
 */
package com.renvolor.hardware;

import com.renvolor.DeviceManager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class SocketIrSender implements Serializable {
    private static final long serialVersionUID = 8764250239949342320L;

    private String ip = null;
    /**
     * Default port for every instance; the constructor sets only the IP.
     */
    private int port = 6091;

    public SocketIrSender(String ip) {
        this.ip = ip;
    }

    public boolean send(String desc, String code) {
        boolean result = false;

        // Matching is exact and case-sensitive; any other desc sends the caller's code unchanged.
        if(desc.equals("HOME")) {
            code = "04004101000000c7003a0100000000020000000003000000030400000066050000000006000000080700000000000000000800000000000000000a000000020b00000301";
        }else if(desc.equals("RETURN")){
            code = "04004101000000d3003a010000000002000000000300000004040000009e050000000006000000080700000000000000000800000000000000000a000000020b00000301";
        }else if (desc.equals("OK")){
            code = "04004101000000f5003a010000000002000000000300000042040000001c050000000006000000080700000000000000000800000000000000000a000000020b00000301";
        }else if (desc.equals("UP")){
            code = "04004101000000dd003a0100000000020000000003000000130400000067050000000006000000080700000000000000000800000000000000000a000000020b00000301";
        }else if (desc.equals("DOWN")){
            code = "04004101000000df003a010000000002000000000300000014040000006c050000000006000000080700000000000000000800000000000000000a000000020b00000301";
        }else if (desc.equals("LEFT")){
            code = "04004101000000e1003a0100000000020000000003000000150400000069050000000006000000080700000000000000000800000000000000000a000000020b00000301";
        }else if (desc.equals("RIGHT")){
            code = "04004101000000e3003a010000000002000000000300000016040000006a050000000006000000080700000000000000000800000000000000000a000000020b00000301";
        }else if (desc.equals("VOL+")){
            code = "040041010000010b003a0100000000020000000003000000180400000073050000000006000000080700000000000000000800000000000000000a000000020b00000301";
        }else if (desc.equals("VOL-")){
            code = "0400410100000111003a0100000000020000000003000000190400000072050000000006000000080700000000000000000800000000000000000a000000020b00000301";
        }else if(desc.equals("POWER")){
            code = "0400410100000113003a01000000000200000000030000001a0400000074050000000006000000080700000000000000000800000000000000000a000000020b00000301";
        }
        // Converted on the calling thread so the final array can be captured by the Runnable.
        final byte[] bytes = hexToBytes(code);

        // One new thread per call keeps the blocking connect and write off the caller, which on
        // Android may be the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The Socket constructor connects before returning or throws an IOException.
                    Socket socket = new Socket(InetAddress.getByName(SocketIrSender.this.ip), SocketIrSender.this.port);

                    try {
                        if (socket.isConnected()) {
                            OutputStream outputStream = socket.getOutputStream();

                            outputStream.write(bytes);
                            outputStream.flush();
                            // Half-closes output after the flush so the receiver sees end of
                            // stream once all bytes arrive.
                            socket.shutdownOutput();
                        }
                    } finally {
                        // Runs even if the write throws, so the socket is released.
                        socket.close();
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        return result;
    }
    /**
     * 字符串转码
     *
     * 十六进制转码
     */
    private static byte hexCharToNibble(char c) {
        // Expects uppercase input; any character outside the table gives -1. hexToBytes uppercases
        // first, so 'c' maps to 12.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    public static byte[] hexToBytes(String s) {
        s = s.toUpperCase(DeviceManager.locale);
        // Two characters per byte; an odd length drops the last character, e.g. "ABC" yields one
        // byte.
        int len = s.length() / 2;
        byte[] bytes = new byte[len];
        char[] hex_chars = s.toCharArray();
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            // The high nibble is shifted left four bits and ORed with the low one, e.g. "3F" gives
            // 3<<4 | 15 = 63.
            bytes[i] = (byte) (hexCharToNibble(hex_chars[pos]) << 4 | hexCharToNibble(hex_chars[pos + 1]));
        }
        return bytes;
    }
}
