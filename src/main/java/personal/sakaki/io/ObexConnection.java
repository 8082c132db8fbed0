/*
 * Holds the packet framing and header coding shared by both sides of a connection, which must call
 * open before any send or receive. The setters stage outgoing headers that takeHeaders turns into
 * bytes once and then clears, and takeBody hands over what was written to openOutputStream.
 * receive() keeps each incoming packet after its three-byte prefix in packet, and readHeaders
 * parses it into the received fields while writing BODY data to a sink. keepBody then keeps that
 * data for getContentLength and openInputStream. receiveConnect records the peer's maximum packet
 * length, which sendPart uses to size BODY pieces.
 */
package personal.sakaki.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * クライアント側とサーバー側に共通する、パケットとヘッダの処理です。
 * set系のメソッドは次に送るパケットのヘッダを、get系のメソッドは最後に受け取ったヘッダを扱います。
 */
abstract class ObexConnection {
    /** こちらが受け取れる最大パケット長 */
    static final int MAX_PACKET = 0xFFFF;
    /** CONNECTのバージョン、フラグ、最大パケット長 */
    static final byte[] CONNECT_FIELDS = {0x10, 0x00, (byte) (MAX_PACKET >> 8), (byte) MAX_PACKET};
    /**
     * Response codes here include the final bit 0x80, so they compare directly with a received
     * code.
     */
    static final int CONNECT = 0x80;
    static final int SETPATH = 0x85;
    static final int CONTINUE = 0x90;
    static final int SUCCESS = 0xA0;
    static final int UNAUTHORIZED = 0xC1;
    /**
     * The top two bits of a header ID give its form: 0x01 and 0x05 are NUL-ended UTF-16 text, and
     * 0x4x are byte sequences; both forms carry a two-byte length.
     */
    static final int NAME = 0x01;
    static final int DESCRIPTION = 0x05;
    static final int TYPE = 0x42;
    static final int TIME = 0x44;
    static final int BODY = 0x48;
    static final int END_OF_BODY = 0x49;
    static final int AUTHENTICATE_CHALLENGE = 0x4D;
    static final int AUTHENTICATE_RESPONSE = 0x4E;

    /**
     * Package-visible so the client constructor can store a socket that open() later uses.
     */
    Socket socket;
    private DataInputStream in;
    private OutputStream out;
    /** 相手が受け取れる最大パケット長。CONNECTまではOBEXの最小値 */
    private int peerMaxPacket = 255;
    /** 最後に受け取ったパケットの、長さより後ろの部分 */
    private byte[] packet;
    /**
     * Read by the subclasses when building or checking the authentication digest.
     */
    String password;
    String userId;
    /** 受け取った認証のヘッダ。タグ、長さ、値の並び */
    byte[] challenge;
    /**
     * Copied from the last CONNECT's AUTHENTICATE_RESPONSE header and reset by receiveConnect; the
     * server checks it.
     */
    byte[] authResponse;

    private String name;
    private String type;
    private String description;
    private String time;
    /**
     * Null unless openOutputStream was called after the last takeBody.
     */
    private ByteArrayOutputStream bodyToSend;

    private String receivedName;
    private String receivedType;
    private String receivedDescription;
    private String receivedTime;
    /**
     * Marks that a BODY or END_OF_BODY header was seen, which tells an empty BODY apart from none
     * at all.
     */
    private boolean hasBody;
    private byte[] body;

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** NAMEヘッダを設定します。null ならNAMEヘッダを送りません。 */
    public void setName(String name) {
        this.name = name;
    }

    /** 受け取ったNAMEヘッダを返します。無ければ null です。 */
    public String getName() {
        return receivedName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return receivedType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return receivedDescription;
    }

    /** TIMEヘッダを ISO 8601 の文字列で設定します。 */
    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        return receivedTime;
    }

    /**
     * 受け取ったBODYの長さを返します。
     *
     * @throws IllegalStateException BODYヘッダを受け取っていない
     */
    public int getContentLength() {
        // Throws IllegalStateException through receivedBody when no BODY was kept.
        return receivedBody().length;
    }

    /**
     * 受け取ったBODYを読むストリームを返します。
     *
     * @throws IllegalStateException BODYヘッダを受け取っていない
     */
    public InputStream openInputStream() {
        return new ByteArrayInputStream(receivedBody());
    }

    /**
     * 次に送るBODYを書き込むストリームを返します。
     */
    public OutputStream openOutputStream() {
        // Each call drops any BODY written earlier and not yet sent.
        bodyToSend = new ByteArrayOutputStream();
        return bodyToSend;
    }

    public void close() throws ObexException {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException e) {
            throw failed(e);
        } finally {
            // Cleared even when close fails, so a second close() returns at once.
            socket = null;
        }
    }

    private byte[] receivedBody() {
        if (body == null)
            throw new IllegalStateException("BODYヘッダを受け取っていません。");
        return body;
    }

    void open(Socket socket) throws IOException {
        this.socket = socket;
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = socket.getOutputStream();
    }

    /** openOutputStream() で書かれたBODYを取り出します。無ければ null です。 */
    InputStream takeBody() {
        // The bytes are copied into a new stream and the buffer is dropped, so a written BODY is
        // sent only once.
        InputStream is = bodyToSend == null ? null : new ByteArrayInputStream(bodyToSend.toByteArray());
        bodyToSend = null;
        return is;
    }

    /** ストリームを渡さない受信で、受け取ったBODYを残します。 */
    void keepBody(ByteArrayOutputStream received) {
        // If no BODY header arrived, body stays null even though received may be empty, and the
        // BODY getters then throw.
        body = hasBody ? received.toByteArray() : null;
    }

    void clearReceived() {
        receivedName = receivedType = receivedDescription = receivedTime = null;
        hasBody = false;
        body = null;
    }

    /** 設定されたヘッダを並べ、次のために消します。 */
    ByteArrayOutputStream takeHeaders() {
        ByteArrayOutputStream headers = new ByteArrayOutputStream();
        header(headers, NAME, unicode(name));
        header(headers, DESCRIPTION, unicode(description));
        header(headers, TYPE, type == null ? null : (type + "\0").getBytes(StandardCharsets.US_ASCII));
        header(headers, TIME, time == null ? null : time.getBytes(StandardCharsets.US_ASCII));
        // Cleared so that the headers go out only with the next packet.
        name = type = description = time = null;
        return headers;
    }

    private static byte[] unicode(String text) {
        // For example, "ab" becomes 00 61 00 62 00 00, which is six bytes and makes a header
        // length of 9.
        return text == null ? null : (text + "\0").getBytes(StandardCharsets.UTF_16BE);
    }

    /** バイト列のヘッダを書きます。value が null なら何も書きません。 */
    static void header(ByteArrayOutputStream packet, int id, byte[] value) {
        if (value == null) return;
        packet.write(id);
        // The length counts the ID byte and the two length bytes; a five-byte value gives 0x0008,
        // written high byte first.
        packet.write((value.length + 3) >> 8);
        packet.write(value.length + 3);
        packet.write(value, 0, value.length);
    }

    /**
     * 前置きの部分とヘッダ、収まるだけのBODYを一つのパケットで送ります。
     *
     * @param code      BODYが残るときのコード
     * @param finalCode BODYを送り終えるとき、またはBODYが無いときのコード
     * @return BODYを送り終えたか
     */
    boolean sendPart(int code, int finalCode, byte[] fields, ByteArrayOutputStream headers, InputStream body)
            throws IOException {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(fields);
        headers.writeTo(p);
        headers.reset();
        boolean last = true;
        if (body != null) {
            // Room is the peer limit minus the packet's three-byte prefix, the BODY header's
            // three-byte prefix, and the fields and headers already written. With a limit of 255
            // and nothing else, room is 249; Math.max keeps it at zero when the headers fill the
            // packet.
            int room = Math.max(0, peerMaxPacket - 6 - p.size());
            byte[] part = body.readNBytes(room);
            // Reading fewer bytes than room means the stream is exhausted. When exactly room bytes
            // remain, they go as BODY, and the next call reads none and sends an empty
            // END_OF_BODY.
            last = part.length < room;
            header(p, last ? END_OF_BODY : BODY, part);
        }
        send(last ? finalCode : code, p.toByteArray());
        return last;
    }

    void send(int code, byte[] content) throws IOException {
        byte[] p = new byte[content.length + 3];
        p[0] = (byte) code;
        // The length counts the three-byte prefix and is written high byte first; for example,
        // empty content gives 00 03.
        p[1] = (byte) (p.length >> 8);
        p[2] = (byte) p.length;
        System.arraycopy(content, 0, p, 3, content.length);
        out.write(p);
        out.flush();
    }

    /**
     * パケットを一つ受け取ります。長さより後ろの部分は packet に残ります。
     *
     * @return オペコードまたはレスポンスコード
     */
    int receive() throws ObexException {
        try {
            int code = in.read();
            // read() returns -1 at end of stream. That case, and an EOFException from
            // readUnsignedShort or readFully, becomes DISCONNECTED in the catch below.
            if (code < 0) throw new EOFException();
            int length = in.readUnsignedShort();
            // The length includes the three-byte prefix itself, so any value below 3 cannot
            // describe a packet.
            if (length < 3)
                throw new ObexException(ObexException.PROTOCOL_ERROR, "パケット長 " + length + " は不正です。");
            packet = new byte[length - 3];
            in.readFully(packet);
            return code;
        } catch (EOFException e) {
            throw new ObexException(ObexException.DISCONNECTED, "相手が接続を解除しました。");
        } catch (IOException e) {
            throw failed(e);
        }
    }

    /** CONNECTのパケットを受け取り、相手の最大パケット長と認証のヘッダを取り出します。 */
    int receiveConnect() throws ObexException {
        int code = receive();
        // Cleared before parsing so that a challenge or answer from an earlier CONNECT is not
        // carried over.
        challenge = authResponse = null;
        // Byte 0 is the version, byte 1 the flags, and bytes 2 and 3 the peer's maximum packet
        // length, high byte first.
        if (packet.length < 4)
            throw new ObexException(ObexException.PROTOCOL_ERROR, "CONNECTのパケットが短すぎます。");
        // The peer's value is capped at this side's MAX_PACKET; for example, 0x2000 gives 8192.
        peerMaxPacket = Math.min(MAX_PACKET, ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF));
        readHeaders(4, null);
        return code;
    }

    /**
     * 受け取ったパケットのヘッダを読みます。BODYは sink に書きます。
     *
     * @param offset ヘッダの始まる位置
     * @param sink   BODYの書き込み先。null ならBODYを捨てます。
     */
    void readHeaders(int offset, OutputStream sink) throws ObexException {
        while (offset < packet.length) {
            int id = packet[offset] & 0xFF;
            // 上位2ビットがヘッダの形式: 文字列とバイト列は長さ付き、数値は1バイトか4バイト
            int length = 0;
            // With bit 0x80 set, the value is one byte (0x80 form) or four bytes (0xC0 form), so
            // the header spans 2 or 5 bytes with the ID. Otherwise the next two bytes give the
            // total length, including the three-byte prefix.
            if ((id & 0x80) != 0)
                length = (id & 0x40) == 0 ? 2 : 5;
            else if (offset + 3 <= packet.length)
                length = ((packet[offset + 1] & 0xFF) << 8) | (packet[offset + 2] & 0xFF);
            // && binds tighter than ||, so the check rejects a length-prefixed header shorter than
            // its own prefix, or any header running past the packet's end.
            if ((id & 0x80) == 0 && length < 3 || offset + length > packet.length)
                throw new ObexException(ObexException.PROTOCOL_ERROR,
                        "ヘッダ 0x" + Integer.toHexString(id) + " の長さが不正です。");
            // start and size are used only by the case branches, and those handle only
            // length-prefixed IDs.
            int start = offset + 3;
            int size = length - 3;
            offset += length;
            switch (id) {
                case NAME:
                    receivedName = text(start, size, StandardCharsets.UTF_16BE);
                    break;
                case DESCRIPTION:
                    receivedDescription = text(start, size, StandardCharsets.UTF_16BE);
                    break;
                case TYPE:
                    receivedType = text(start, size, StandardCharsets.US_ASCII);
                    break;
                case TIME:
                    receivedTime = text(start, size, StandardCharsets.US_ASCII);
                    break;
                case BODY:
                case END_OF_BODY:
                    hasBody = true;
                    if (sink == null) break;
                    try {
                        // Writing the chunk straight to the sink keeps BODY pieces from successive
                        // packets in arrival order.
                        sink.write(packet, start, size);
                    } catch (IOException e) {
                        throw new ObexException(ObexException.IO_ERROR, e.getMessage());
                    }
                    break;
                case AUTHENTICATE_CHALLENGE:
                    challenge = Arrays.copyOfRange(packet, start, start + size);
                    break;
                case AUTHENTICATE_RESPONSE:
                    authResponse = Arrays.copyOfRange(packet, start, start + size);
                    break;
                default:
                    // その他のヘッダは読み飛ばす
            }
        }
    }

    /** 終端のヌル文字を除いた文字列を返します。 */
    private String text(int start, int size, Charset charset) {
        String s = new String(packet, start, size, charset);
        // Only one trailing NUL is removed; text without one is returned unchanged.
        return s.endsWith("\0") ? s.substring(0, s.length() - 1) : s;
    }

    /** CONNECTのバージョン、フラグ、最大パケット長に、認証のヘッダを続けます。 */
    static byte[] connectFields(int id, byte[] value) {
        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        fields.write(CONNECT_FIELDS, 0, CONNECT_FIELDS.length);
        header(fields, id, value);
        return fields.toByteArray();
    }

    /** 認証のヘッダに、タグ、長さ、値を書きます。 */
    static void triplet(ByteArrayOutputStream triplets, int tag, byte[] value) {
        triplets.write(tag);
        // The length is written as a single byte.
        triplets.write(value.length);
        triplets.write(value, 0, value.length);
    }

    /**
     * 認証のヘッダから、タグの値を取り出します。
     *
     * @return 無ければ null
     */
    static byte[] tag(byte[] triplets, int tag) {
        // Each step skips the tag, the length byte and the value, and the loop stops when fewer
        // than two bytes remain. For example, for 00 02 AA BB 01 01 CC and tag 1, the loop passes
        // i=0, then at i=4 returns CC.
        for (int i = 0; i + 1 < triplets.length; i += 2 + (triplets[i + 1] & 0xFF)) {
            // The end is clamped so that a last triplet whose length runs past the array yields
            // only the bytes present.
            int end = Math.min(triplets.length, i + 2 + (triplets[i + 1] & 0xFF));
            if (triplets[i] == tag) return Arrays.copyOfRange(triplets, i + 2, end);
        }
        return null;
    }

    /** 認証のダイジェスト MD5(nonce ":" password) を返します。 */
    static byte[] digest(byte[] nonce, String password) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(nonce);
            md5.update((byte) ':');
            // The digest covers the nonce bytes, one colon, then the password in UTF-8.
            return md5.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static ObexException failed(IOException e) {
        // The message includes the cause's toString, so both its class and its text are kept.
        return new ObexException(ObexException.IO_ERROR, "通信に失敗しました。" + e);
    }
}
