/*
 * Builds and parses the byte frames exchanged with a microcontroller. encode wraps a sequence
 * number, command and payload of up to MAX_PAYLOAD bytes in a checksummed frame. Decoder does the
 * reverse on a byte stream that may arrive in arbitrary chunks, and returns each complete valid
 * frame as a Frame. words and word pack and read little-endian 16-bit values inside payloads.
 * pinName, validState and error interpret payload contents and status codes for display.
 */
package com.talrevan.btex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class McuProtocol {
    /**
     * Both encode and Decoder enforce this limit, so a frame is at most 40 bytes.
     */
    static final int MAX_PAYLOAD = 32;

    static final int HELLO = 1;
    static final int HEARTBEAT = 2;
    static final int MODE = 3;
    static final int TRANSFER = 0;
    static final int DATA = 4;
    static final int CONFIG = 5;
    static final int WRITE = 6;
    static final int PIO = 2;
    static final int READ = 7;
    static final int STREAM = 8;
    static final int END = 9;
    static final int CONTROL = 1;

    // CRC-16 with reflected polynomial 0xA001 and initial value 0xFFFF (Modbus variant)
    static int crc(byte[] data, int offset, int length) {
        int result = 0xffff;
        for (int index = offset; index < offset + length; index++) {
            result ^= data[index] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                int low = result & 1;
                result >>>= 1;
                if (low != 0) {
                    result ^= 0xa001;
                }
            }
        }
        return result;
    }

    // Frame layout: A5 5A, version, sequence, command, length, payload, CRC (little endian)
    static byte[] encode(int sequence, int command, byte[] payload) {
        if (sequence < 0 || sequence > 255 || command < 0 || command > 255 || payload.length > MAX_PAYLOAD) {
            throw new IllegalArgumentException("协议字段或载荷长度越界");
        }
        // The extra 8 bytes are two sync bytes, the version, sequence, command and length bytes,
        // and two CRC bytes.
        byte[] frame = new byte[8 + payload.length];
        frame[0] = (byte) 0xa5;
        frame[1] = 0x5a;
        frame[2] = 0x01;
        frame[3] = (byte) sequence;
        frame[4] = (byte) command;
        frame[5] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 6, payload.length);
        // The checksum covers the version byte through the last payload byte, not the sync bytes.
        // With a 3-byte payload it spans offsets 2 to 8 and is stored at offsets 9 and 10.
        int checksum = crc(frame, 2, 4 + payload.length);
        frame[6 + payload.length] = (byte) checksum;
        frame[7 + payload.length] = (byte) (checksum >>> 8);
        return frame;
    }

    /**
     * Each value must fit in 16 bits and becomes two bytes, low byte first. For example,
     * words(0x1234) gives {0x34, 0x12}.
     */
    static byte[] words(int... values) {
        byte[] payload = new byte[values.length * 2];
        for (int index = 0; index < values.length; index++) {
            int value = values[index];
            if (value < 0 || value > 0xffff) {
                throw new IllegalArgumentException("位图越界");
            }
            payload[index * 2] = (byte) value;
            payload[index * 2 + 1] = (byte) (value >>> 8);
        }
        return payload;
    }

    static int word(byte[] data, int offset) {
        // This reverses words, so offset + 1 must lie inside data.
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    static String pinName(int pin) {
        if (pin < 0 || pin >= 16) {
            throw new IllegalArgumentException("只支持JP3的16路");
        }
        // Pins 0 to 7 map to P6.0 to P6.7, and pins 8 to 15 map to P7.0 to P7.7. For example, pin
        // 10 gives "P7.2".
        return "P" + (pin < 8 ? "6." : "7.") + (pin & 7);
    }

    static boolean validState(byte[] payload) {
        // The payload must be exactly 10 bytes, byte 1 must be at most 2, and the final word must
        // read 0xFFFF.
        return payload.length == 10 && (payload[1] & 0xff) <= 2 && word(payload, 8) == 0xffff;
    }

    static String error(int code) {
        String[] values = {
                "成功", "未握手或会话失效", "参数/长度/版本错误", "模式不允许",
                "目标含输入引脚，拒绝写入", "未知命令", "CRC错误", "串口溢出/发送故障，MCU已停机",
                "心跳超时，GPIO已恢复高阻", "不完整帧超时"
        };
        // A code outside the table returns a fallback text with the number appended.
        return code >= 0 && code < values.length ? values[code] : "未知状态码" + code;
    }

    static final class Frame {
        final int seq;
        final int command;
        final byte[] payload;

        Frame(int seq, int command, byte[] payload) {
            this.seq = seq;
            this.command = command;
            this.payload = payload;
        }
    }

    /**
     * The buffer keeps unconsumed bytes between accept calls. rejected counts only candidates that
     * failed the version, length or CRC checks, not stray bytes skipped while hunting for the sync
     * pair.
     */
    static final class Decoder {
        private byte[] buffer = new byte[0];
        int rejected;

        void reset() {
            buffer = new byte[0];
            rejected = 0;
        }

        List<Frame> accept(byte[] data) {
            List<Frame> frames = new ArrayList<>();
            for (byte value : data) {
                // Bytes are appended one at a time and the buffer is rescanned, so a single chunk
                // can yield several frames or none.
                buffer = Arrays.copyOf(buffer, buffer.length + 1);
                buffer[buffer.length - 1] = value;
                while (buffer.length > 0) {
                    if ((buffer[0] & 0xff) != 0xa5) {
                        drop();
                        continue;
                    }
                    // The second sync byte is only checked once it has arrived.
                    if (buffer.length >= 2 && buffer[1] != 0x5a) {
                        drop();
                        continue;
                    }
                    if (buffer.length < 6) {
                        break;
                    }
                    int length = buffer[5] & 0xff;
                    // A bad header discards just one byte, so a real frame start lying inside the
                    // rejected bytes is still found.
                    if (buffer[2] != 1 || length > MAX_PAYLOAD) {
                        rejected++;
                        drop();
                        continue;
                    }
                    int frameLength = 8 + length;
                    if (buffer.length < frameLength) {
                        break;
                    }
                    int actualCrc = crc(buffer, 2, 4 + length);
                    int expectedCrc = word(buffer, 6 + length);
                    if (actualCrc != expectedCrc) {
                        rejected++;
                        drop();
                        continue;
                    }
                    frames.add(new Frame(buffer[3] & 0xff, buffer[4] & 0xff, Arrays.copyOfRange(buffer, 6, 6 + length)));
                    // Trailing bytes stay buffered as the start of the next frame.
                    buffer = Arrays.copyOfRange(buffer, frameLength, buffer.length);
                }
            }
            return frames;
        }

        private void drop() {
            buffer = Arrays.copyOfRange(buffer, 1, buffer.length);
        }
    }
}
