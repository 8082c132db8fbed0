package personal.sakaki.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * OBEXのクライアント側の接続です。
 * ObexManager.getClient() で得て、connect() の後、リクエストを送ります。
 */
public class ObexClientConnection extends ObexConnection {
    private int operation;
    private int responseCode;

    ObexClientConnection(Socket socket) {
        this.socket = socket;
    }

    /**
     * CONNECTを送り、最大パケット長を取り決めます。
     */
    public void connect() throws ObexException {
        try {
            open(socket);
            send(CONNECT, CONNECT_FIELDS);
        } catch (IOException e) {
            throw failed(e);
        }
        int code = receive();
        receiveConnectFields();
        if (code != SUCCESS)
            throw new ObexException(ObexException.REFUSED,
                    "接続が拒否されました。レスポンスコードは 0x" + Integer.toHexString(code & 0x7F) + " でした。");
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
        clearReceived();
        boolean last = false;
        int code;
        try {
            // BODYを送り終えた後もCONTINUEの間(GETの続き)はリクエストを繰り返す
            do {
                last = sendPart(operation & 0x7F, operation, fields, headers, last ? null : body);
                code = receive();
                readHeaders(0, received);
            } while (code == CONTINUE);
        } catch (IOException e) {
            throw failed(e);
        }
        responseCode = code & 0x7F;
    }

    /**
     * 最後のレスポンスコードを、ファイナルビットを除いて返します。
     */
    public int getResponseCode() {
        return responseCode;
    }
}
