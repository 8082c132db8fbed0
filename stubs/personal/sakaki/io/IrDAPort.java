package personal.sakaki.io;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 赤外線ポートの代わり(スタブ)です。この機械には赤外線の装置が無いので、
 * 赤外線の両端をループバックのTCPでつなぎます。
 * サーバー側は accept() で 127.0.0.1 のポート(システムプロパティ irda.port、既定は 6650)で待ち、
 * クライアント側は connect() でそこへつなぎます。通信範囲に相手がいなければ connect() はすぐに失敗します。
 */
final class IrDAPort {
    private IrDAPort() {
    }

    /** 相手が来るのを待ちます。 */
    static Socket accept() throws IOException {
        try (ServerSocket port = new ServerSocket(port(), 1, InetAddress.getLoopbackAddress())) {
            return port.accept();
        }
    }

    /** 通信範囲の相手へつなぎます。 */
    static Socket connect() throws IOException {
        return new Socket(InetAddress.getLoopbackAddress(), port());
    }

    private static int port() {
        return Integer.getInteger("irda.port", 6650);
    }
}
