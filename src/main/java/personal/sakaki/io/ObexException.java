/*
 * Carries a numeric status along with the message, so callers can tell kinds of failure apart;
 * only the DISCONNECTED constant is visible outside the package.
 */
package personal.sakaki.io;

/**
 * OBEX処理の失敗を通知する例外です。
 * getStatus() で失敗の種類を、getMessage() でその説明を得られます。
 */
public class ObexException extends Exception {
    /** 指定された通信方式には対応していない */
    static final int UNSUPPORTED = 1;
    /** 通信路または読み書きするストリームの入出力に失敗した */
    static final int IO_ERROR = 2;
    /** OBEXの規約に沿わないパケットを受け取った */
    static final int PROTOCOL_ERROR = 3;
    /** 相手が接続を受け付けなかった */
    static final int REFUSED = 4;
    /** 認証に失敗した */
    static final int AUTHENTICATION_FAILED = 5;
    /** 相手が接続を解除した */
    public static final int DISCONNECTED = 6;

    private final int status;

    /**
     * Package-private, so only this package creates these exceptions.
     */
    ObexException(int status, String message) {
        super(message);
        this.status = status;
    }

    /**
     * 失敗の種類を返します。
     *
     * @return 6 は相手が接続を解除したことを表す
     */
    public int getStatus() {
        return status;
    }
}
