/*
 * Runs the server side: accept() waits for one client through the server socket or IrDAPort and
 * answers its CONNECT. When a password is set, accept() first sends a challenge with a fresh
 * random nonce and checks the digest sent back. receiveRequest gathers the packets of one request,
 * replying CONTINUE to the non-final ones, and records the opcode for getOperation. sendResponse
 * then sends the staged headers and BODY, waiting for the client's next packet between CONTINUE
 * replies. The inherited setters stage response headers, while the getters show the request's
 * headers.
 */
package personal.sakaki.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * OBEXのサーバー側の接続です。
 * ObexManager.getServer() で得て、accept() の後、リクエストを受けてレスポンスを返します。
 */
public class ObexServerConnection extends ObexConnection {
    /**
     * Null selects IrDA in accept().
     */
    private final ServerSocket serverSocket;
    private int operation;
    private boolean requestUserId;

    ObexServerConnection(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    /**
     * 認証時にユーザーIDを求めるかを設定します。
     */
    public void setRequestUserId(boolean requestUserId) {
        this.requestUserId = requestUserId;
    }

    /**
     * クライアントの接続を待ち、そのCONNECTに答えます。
     * パスワードが設定されていれば、認証に通ったときだけ接続を受け付けます。
     */
    public void accept() throws ObexException {
        try {
            open(serverSocket != null ? serverSocket.accept() : IrDAPort.accept());
            receiveConnectRequest();
            if (password != null) {
                // A new random nonce for each accept, so the digest from an earlier session does
                // not match.
                byte[] nonce = new byte[16];
                new SecureRandom().nextBytes(nonce);
                ByteArrayOutputStream triplets = new ByteArrayOutputStream();
                triplet(triplets, 0x00, nonce);
                // Tag 0x01 with option byte 0x01 asks the client to include its user ID.
                if (requestUserId) triplet(triplets, 0x01, new byte[] {0x01}); // ユーザーIDを求める
                // The challenge goes out with UNAUTHORIZED, and the client is expected to send a
                // second CONNECT carrying the answer.
                send(UNAUTHORIZED, connectFields(AUTHENTICATE_CHALLENGE, triplets.toByteArray()));
                receiveConnectRequest();
                if (!authenticated(nonce)) {
                    // The client is told of the refusal before the exception is thrown.
                    send(UNAUTHORIZED, CONNECT_FIELDS);
                    throw new ObexException(ObexException.AUTHENTICATION_FAILED, "クライアントの認証に失敗しました。");
                }
            }
            send(SUCCESS, CONNECT_FIELDS);
        } catch (IOException e) {
            throw failed(e);
        }
    }

    private void receiveConnectRequest() throws ObexException {
        // receiveConnect returns the raw code, which must be exactly 0x80, the CONNECT opcode with
        // its final bit.
        if (receiveConnect() != CONNECT)
            throw new ObexException(ObexException.PROTOCOL_ERROR, "CONNECTを待つところで別のリクエストを受け取りました。");
    }

    /** 認証の答えが、こちらのパスワードと、求めるならユーザーIDに合うか */
    private boolean authenticated(byte[] nonce) {
        // With no AUTHENTICATE_RESPONSE header the client is refused.
        if (authResponse == null) return false;
        byte[] id = tag(authResponse, 0x01);
        // The user ID is checked only when requestUserId is set. It must then be present and,
        // decoded as UTF-8, equal userId; a null userId never matches.
        return MessageDigest.isEqual(digest(nonce, password), tag(authResponse, 0x00))
                && (!requestUserId || id != null && new String(id, StandardCharsets.UTF_8).equals(userId));
    }

    /**
     * リクエストを一つ受け取ります。BODYは openInputStream() で読めます。
     */
    public void receiveRequest() throws ObexException {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        receiveRequest(received);
        keepBody(received);
    }

    /**
     * リクエストを一つ受け取り、そのBODYを output に書きます。
     * 最後でないパケットにはCONTINUEを返します。
     */
    public void receiveRequest(OutputStream output) throws ObexException {
        clearReceived();
        try {
            while (true) {
                int code = receive();
                // OR-ing in the final bit gives the opcode, and code equals it only when the
                // packet already had that bit. For example, 0x02 is answered with CONTINUE, while
                // 0x82 ends the request.
                operation = code | 0x80;
                // CONNECT has four bytes (version, flags, maximum length) and SETPATH two bytes
                // before the headers.
                readHeaders(code == CONNECT ? 4 : code == SETPATH ? 2 : 0, output);
                if (code == operation) return;
                send(CONTINUE, new byte[0]);
            }
        } catch (IOException e) {
            throw failed(e);
        }
    }

    /**
     * 受け取ったリクエストのオペコードを、ファイナルビット付きで返します。
     */
    public int getOperation() {
        return operation;
    }

    /**
     * レスポンスを返します。BODYは openOutputStream() で書かれたものです。
     */
    public void sendResponse(int code) throws ObexException {
        sendResponse(code, takeBody());
    }

    /**
     * レスポンスを返します。BODYが一つのパケットに収まらない間は、CONTINUEで送って
     * クライアントの次のリクエストを待ちます。
     *
     * @param code ファイナルビットを除いたレスポンスコード
     * @param body 送るBODY。null ならBODYを送りません。
     */
    public void sendResponse(int code, InputStream body) throws ObexException {
        ByteArrayOutputStream headers = takeHeaders();
        try {
            // sendPart returns false while BODY remains, sending CONTINUE; the last piece goes
            // with the final bit added, so 0x20 becomes 0xA0.
            while (!sendPart(CONTINUE, code | 0x80, new byte[0], headers, body)) {
                // The client's next request packet is read. Its headers replace the received
                // fields, and any BODY in it is discarded.
                receive();
                readHeaders(0, null);
            }
        } catch (IOException e) {
            throw failed(e);
        }
    }
}
