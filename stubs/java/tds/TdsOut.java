// Stand-in for the company's SQL Server (test/dev only): writes TDS 7.1 response tokens
// (MS-TDS 2.2.7) into a buffer and sends them as type 4 (tabular result) packets.
package tds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class TdsOut {
    static final int PACKET_SIZE = 4096;
    static final int DONE = 0xFD, DONE_PROC = 0xFE, DONE_IN_PROC = 0xFF;
    static final int MORE = 0x01, ERROR = 0x02, COUNT = 0x10, ATTN = 0x20;
    /** Latin1_General_CI_AS: LCID 0x0409, flags, sort id 52. */
    static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};

    /** Column kinds the stand-in sends (MS-TDS type ids in comments). */
    enum Kind { INT4, INT8, FLT8, NVARCHAR, NTEXT, VARBINARY, IMAGE }

    private final OutputStream os;
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private int packetId = 1;

    TdsOut(OutputStream os) { this.os = os; }

    TdsOut u8(int v) { buf.write(v); return this; }
    TdsOut u16(int v) { buf.write(v); buf.write(v >> 8); return this; }
    TdsOut i32(int v) { u16(v); u16(v >> 16); return this; }
    TdsOut i64(long v) { i32((int) v); i32((int) (v >> 32)); return this; }
    TdsOut raw(byte[] b) { buf.write(b, 0, b.length); return this; }
    TdsOut bvar(String s) { u8(s.length()); return raw(s.getBytes(StandardCharsets.UTF_16LE)); }
    TdsOut usvar(String s) { u16(s.length()); return raw(s.getBytes(StandardCharsets.UTF_16LE)); }

    /** Appends a token whose body starts with a USHORT length. */
    private void withLength(int token, TdsOut body) {
        u8(token).u16(body.buf.size()).raw(body.buf.toByteArray());
    }

    void envChange(int type, String newValue, String oldValue) {
        withLength(0xE3, new TdsOut(null).u8(type).bvar(newValue).bvar(oldValue));
    }

    void collationChange() {
        withLength(0xE3, new TdsOut(null).u8(7).u8(COLLATION.length).raw(COLLATION).u8(0));
    }

    void loginAck() {
        withLength(0xAD, new TdsOut(null).u8(1).raw(new byte[] {0x71, 0, 0, 1})
                .bvar("Microsoft SQL Server").raw(new byte[] {8, 0, 0, (byte) 194}));
    }

    void done(int token, int status, int curCmd, long count) {
        u8(token).u16(status).u16(curCmd).i32((int) count);
    }

    void error(int number, String message) {
        withLength(0xAA, new TdsOut(null).i32(number).u8(1).u8(16)
                .usvar(message.length() > 4000 ? message.substring(0, 4000) : message)
                .bvar("KVINT_STUB").bvar("").u16(1));
    }

    void returnStatus(int status) { u8(0x79).i32(status); }

    void returnInt(int ordinal, String name, int value) {
        u8(0xAC).u16(ordinal).bvar(name).u8(1).u16(0).u16(1).u8(0x26).u8(4).u8(4).i32(value);
    }

    void colMetadata(Kind[] kinds, String[] names, int[] sizes) {
        u8(0x81).u16(kinds.length);
        for (int i = 0; i < kinds.length; i++) {
            u16(0).u16(0x0001); // user type, flags: nullable
            switch (kinds[i]) {
                case INT4 -> u8(0x26).u8(4);
                case INT8 -> u8(0x26).u8(8);
                case FLT8 -> u8(0x6D).u8(8);
                case NVARCHAR -> u8(0xE7).u16(sizes[i]).raw(COLLATION);
                case VARBINARY -> u8(0xA5).u16(sizes[i]);
                case NTEXT -> u8(0x63).i32(0x7FFFFFFE).raw(COLLATION).u16(0);
                case IMAGE -> u8(0x22).i32(0x7FFFFFFF).u16(0);
            }
            bvar(names[i]);
        }
    }

    /** One ROW value; v is Integer/Long/Double/String/byte[] as fits the kind, or null. */
    void value(Kind kind, Object v) {
        switch (kind) {
            case INT4 -> { if (v == null) u8(0); else u8(4).i32((Integer) v); }
            case INT8 -> { if (v == null) u8(0); else u8(8).i64((Long) v); }
            case FLT8 -> { if (v == null) u8(0); else u8(8).i64(Double.doubleToLongBits((Double) v)); }
            case NVARCHAR, VARBINARY -> {
                if (v == null) { u16(0xFFFF); return; }
                byte[] b = v instanceof String s ? s.getBytes(StandardCharsets.UTF_16LE) : (byte[]) v;
                u16(b.length).raw(b);
            }
            case NTEXT, IMAGE -> {
                if (v == null) { u8(0); return; }
                byte[] b = v instanceof String s ? s.getBytes(StandardCharsets.UTF_16LE) : (byte[]) v;
                u8(16).raw(new byte[16 + 8]).i32(b.length).raw(b); // text pointer, timestamp
            }
        }
    }

    /** Sends everything buffered as one message of packets (type 4 unless given). */
    void flush() throws IOException { flush(4); }

    void flush(int type) throws IOException {
        byte[] data = buf.toByteArray();
        buf.reset();
        int pos = 0;
        do {
            int n = Math.min(PACKET_SIZE - 8, data.length - pos);
            boolean last = pos + n >= data.length;
            byte[] packet = new byte[n + 8]; // one write per packet: no Nagle/delayed-ACK stalls
            packet[0] = (byte) type;
            packet[1] = (byte) (last ? 1 : 0);
            packet[2] = (byte) (packet.length >> 8);
            packet[3] = (byte) packet.length;
            packet[5] = 0x33; // server process id
            packet[6] = (byte) packetId++;
            System.arraycopy(data, pos, packet, 8, n);
            os.write(packet);
            pos += n;
        } while (pos < data.length);
        os.flush();
    }
}
