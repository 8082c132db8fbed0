/*
 * Static factories that match the transport name exactly, case included. Each returns a connection
 * that uses IrDAPort when it is given a null socket, or the given TCP socket or server socket
 * otherwise. Any other name gives an UNSUPPORTED exception; a null name throws
 * NullPointerException from equals.
 */
package personal.sakaki.io;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * 通信方式を指定して、OBEXの接続を得ます。
 */
public class ObexManager {
    /**
     * 赤外線("IrDA")のクライアント側の接続を返します。
     */
    public static ObexClientConnection getClient(String type) throws ObexException {
        if (!type.equals("IrDA")) throw unsupported(type);
        // The null socket makes connect() reach the peer through IrDAPort.connect().
        return new ObexClientConnection(null);
    }

    /**
     * 接続済みのソケットを使う"TCP/IP"のクライアント側の接続を返します。
     */
    public static ObexClientConnection getClient(String type, Socket socket) throws ObexException {
        if (!type.equals("TCP/IP")) throw unsupported(type);
        // connect() opens its streams on this socket as it is, so it must already be connected.
        return new ObexClientConnection(socket);
    }

    /**
     * 赤外線("IrDA")のサーバー側の接続を返します。
     */
    public static ObexServerConnection getServer(String type) throws ObexException {
        if (!type.equals("IrDA")) throw unsupported(type);
        // The null server socket makes accept() wait through IrDAPort.accept().
        return new ObexServerConnection(null);
    }

    /**
     * サーバーソケットで接続を待つ"TCP/IP"のサーバー側の接続を返します。
     */
    public static ObexServerConnection getServer(String type, ServerSocket socket) throws ObexException {
        if (!type.equals("TCP/IP")) throw unsupported(type);
        // Each accept() call takes the next client from this server socket.
        return new ObexServerConnection(socket);
    }

    private static ObexException unsupported(String type) {
        return new ObexException(ObexException.UNSUPPORTED, "通信方式“" + type + "”には対応していません。");
    }
}
