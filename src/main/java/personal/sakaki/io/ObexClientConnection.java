/*
 * Runs the client side of an OBEX session over a given socket, or over IrDAPort.connect() when
 * none was given. connect() opens the streams and sends CONNECT in a loop until SUCCESS, answering
 * at most one authentication challenge with an MD5 digest. After connecting, each sendRequest call
 * takes the headers and BODY staged through the inherited setters and openOutputStream. It cuts
 * them into packets sized to the peer's limit and collects the response headers and BODY for the
 * getters. The opcode from setOperation is kept and reused by every later request until it is set
 * again.
 */
package personal.sakaki.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * OBEXのクライアント側の接続です。
 * ObexManager.getClient() で得て、connect() の後、リクエストを送ります。
 */
public class ObexClientConnection extends ObexConnection {
    /**
     * Opcode with the final bit set, as given to setOperation; it stays 0 until that is called.
     */
    private int operation;
    private int responseCode;

    ObexClientConnection(Socket socket) {
        this.socket = socket;
    }

    /**
     * CONNECTを送り、最大パケット長を取り決めます。
     * サーバーが認証を求めれば、設定されたパスワードとユーザーIDで答えます。
     */
    public void connect() throws ObexException {
        // Null on the first pass, so header() writes no AUTHENTICATE_RESPONSE header into the
        // first CONNECT.
        byte[] answer = null;
        try {
            open(socket != null ? socket : IrDAPort.connect());
            while (true) {
                send(CONNECT, connectFields(AUTHENTICATE_RESPONSE, answer));
                int code = receiveConnect();
                if (code == SUCCESS) return;
                // A second UNAUTHORIZED after an answer was sent means the credentials were
                // rejected, and this ends the loop instead of retrying forever.
                if (code == UNAUTHORIZED && answer != null)
                    throw new ObexException(ObexException.AUTHENTICATION_FAILED,
                            "認証に失敗しました。パスワードかユーザーIDが違います。");
                // Tag 0x00 of the challenge holds the nonce; without it the UNAUTHORIZED cannot be
                // answered and counts as a refusal.
                byte[] nonce = challenge == null ? null : tag(challenge, 0x00);
                if (code != UNAUTHORIZED || nonce == null)
                    throw new ObexException(ObexException.REFUSED,
                            "接続が拒否されました。レスポンスコードは 0x" + Integer.toHexString(code & 0x7F) + " でした。");
                if (password == null)
                    throw new ObexException(ObexException.AUTHENTICATION_FAILED,
                            "サーバーが認証を求めましたが、パスワードが設定されていません。");
                // 認証の答え: ダイジェスト、ユーザーID、ナンス
                ByteArrayOutputStream triplets = new ByteArrayOutputStream();
                // The answer carries tag 0x00 with MD5(nonce ":" password), tag 0x01 with the user
                // ID only when one is set, and tag 0x02 echoing the nonce.
                triplet(triplets, 0x00, digest(nonce, password));
                if (userId != null) triplet(triplets, 0x01, userId.getBytes(StandardCharsets.UTF_8));
                triplet(triplets, 0x02, nonce);
                answer = triplets.toByteArray();
            }
        } catch (IOException e) {
            throw failed(e);
        }
    }

    /**
     * 次のリクエストのオペコードを、ファイナルビット付きで設定します。
     * 例: 0x81 DISCONNECT, 0x82 PUT, 0x83 GET, 0x85 SETPATH, 0xFF ABORT
     */
    public void setOperation(int operation) {
        this.operation = operation;
    }

    /**
     * リクエストを送ります。BODYは openOutputStream() で書かれたものです。
     * レスポンスのBODYは openInputStream() で読めます。
     */
    public void sendRequest() throws ObexException {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        sendRequest(takeBody(), received);
        keepBody(received);
    }

    /**
     * リクエストを送ります。
     *
     * @param body     送るBODY。null ならBODYを送りません。
     * @param received レスポンスのBODYの書き込み先。null なら捨てます。
     */
    public void sendRequest(InputStream body, OutputStream received) throws ObexException {
        ByteArrayOutputStream headers = takeHeaders();
        // SETPATHはフラグと定数の2バイトを前に置く
        byte[] fields = new byte[operation == SETPATH ? 2 : 0];
        // The received fields are cleared before the loop, so the getters show only this response.
        clearReceived();
        boolean last = false;
        int code;
        try {
            // BODYを送り終えた後もCONTINUEの間(GETの続き)はリクエストを繰り返す
            do {
                // Once sendPart reports the BODY finished, later passes send no BODY, and
                // takeHeaders' buffer was reset by the first pass. Those later packets therefore
                // carry only the final opcode, and they keep GET going while the server answers
                // CONTINUE.
                last = sendPart(operation & 0x7F, operation, fields, headers, last ? null : body);
                code = receive();
                // The BODY of each response packet is appended to received in order, so a
                // multi-packet response arrives whole.
                readHeaders(0, received);
            } while (code == CONTINUE);
        } catch (IOException e) {
            throw failed(e);
        }
        // For example, 0xA0 is stored as 0x20.
        responseCode = code & 0x7F;
    }

    /**
     * 最後のレスポンスコードを、ファイナルビットを除いて返します。
     */
    public int getResponseCode() {
        return responseCode;
    }
}
