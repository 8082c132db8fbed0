package personal.sakaki.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;

/**
 * OBEXのサーバー側の接続です。
 * ObexManager.getServer() で得て、accept() の後、リクエストを受けてレスポンスを返します。
 */
public class ObexServerConnection extends ObexConnection {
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
     */
    public void accept() throws ObexException {
        try {
            open(serverSocket.accept());
        } catch (IOException e) {
            throw failed(e);
        }
        if (receive() != CONNECT)
            throw new ObexException(ObexException.PROTOCOL_ERROR, "最初のリクエストがCONNECTではありません。");
        receiveConnectFields();
        try {
            send(SUCCESS, CONNECT_FIELDS);
        } catch (IOException e) {
            throw failed(e);
        }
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
                operation = code | 0x80;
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
            while (!sendPart(CONTINUE, code | 0x80, new byte[0], headers, body)) {
                receive();
                readHeaders(0, null);
            }
        } catch (IOException e) {
            throw failed(e);
        }
    }
}
