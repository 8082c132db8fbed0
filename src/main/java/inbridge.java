/*
 * Relays OBEX traffic between an infrared link and a TCP/IP link, acting as a bridge in either
 * direction. In server mode it listens on a TCP port and forwards to an IrDA client; in client
 * mode it waits on IrDA and forwards to a TCP connection. For each session, bridge waits for the
 * server side, connects the client side, then relays one request per loop: the operation and
 * headers go forward, PUT bodies go forward, GET bodies come back, and response headers and the
 * response code return. After a session ends, main closes all three objects and starts a fresh
 * session, forever.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import personal.sakaki.io.ObexClientConnection;
import personal.sakaki.io.ObexException;
import personal.sakaki.io.ObexManager;
import personal.sakaki.io.ObexServerConnection;

/**
 * Infrared and Network OBEX Bridge for Personal OBEX Library
 */
public class inbridge {
    /**
     * Base function.
     *
     * @param args array number 0:server/client, 
     *             if server 1:port[65535], else client 1:address, 2:port[65535].
     */
    public static void main(String[] args) {
        System.out.println("Infrared-Network OBEX Bridge for OBEX Library\n"
            + "Copyright(C) 2002,2003 by TARO YAMADA.\n"
            + "ALL RIGHTS RESERVED.\n");
        // Set whenever the arguments cannot be used, which selects the usage text instead of
        // running.
        boolean fUsage = false;
        //サーバモード
        boolean fServer = false;
        //コマンド間違い。
        if (args.length == 0) fUsage = true;
        // The mode word is matched case-insensitively. Server mode allows at most one extra
        // argument and client mode at most two, so "server 700 x" has length 3, exceeds 2, and
        // prints usage.
        if (!fUsage) {
            if (args[0].toLowerCase().equals("server")) fServer = true;
            else if (!args[0].toLowerCase().equals("client")) fUsage = true;
            if (!fUsage && fServer && args.length > 2) fUsage = true;
            if (!fUsage && !fServer && args.length > 3) fUsage = true;
        }
        if (!fUsage) {
            if (args[0].toLowerCase().equals("server")) {
                // Default port when none is given. The same default applies in client mode.
                int port = 650;
                if (args.length == 2) {
                    try {
                        // A non-numeric value throws NumberFormatException, and values above 65535
                        // are sent into the same handler, so both end the program with exit code
                        // 1.
                        port = Integer.parseInt(args[1]);
                        if (port > 65535)
                            throw new NumberFormatException();
                    } catch (NumberFormatException e) {
                        System.out.println("ポート番号に不正な値"
                            + args[1] + "が指定されました。");
                        System.exit(1);
                    }
                }
                // Each pass opens a new listening socket and OBEX objects, serves exactly one
                // bridged session, and closes them. The loop never exits, so server mode never
                // reaches the client code below.
                do {
                    ServerSocket serverSocket = null;
                    try {
                        serverSocket = new ServerSocket(port);
                    } catch (IOException e) {
                        System.out.println("ネットワーク側のポート"
                            + port + "を開けませんでした。");
                        System.exit(1);
                    }
                    ObexServerConnection os = null;
                    try {
                        os = ObexManager.getServer("TCP/IP", serverSocket);
                    } catch (ObexException e) {
                        System.out.println("サーバーオブジェクトの取得に失敗しました。");
                        System.out.println("スタックトレース");
                        e.printStackTrace();
                        System.exit(1);
                    }
                    ObexClientConnection oc = null;
                    try {
                        oc = ObexManager.getClient("IrDA");
                    } catch (ObexException e) {
                        System.out.println("クライアントオブジェクトの取得に失敗しました。");
                        System.out.println("スタックトレース");
                        e.printStackTrace();
                        System.exit(1);
                    }
                    //接続処理。
                    bridge(os, oc, "ネットワーク", "赤外線");
                    // Close failures are ignored so that teardown of the remaining objects
                    // continues and the next session can start.
                    try {
                        os.close();
                    } catch (ObexException e) {
                    }
                    try {
                        oc.close();
                    } catch (ObexException e) {
                    }
                    try {
                        serverSocket.close();
                    } catch (IOException e) {
                    }
                } while (true);
            }
            // Reached only in client mode. With no address argument it connects to localhost.
            String addr = "localhost";
            int port = 650;
            if (args.length > 1) addr = args[1];
            // The port is read only when both the address and the port are given.
            if (args.length == 3) {
                try {
                    port = Integer.parseInt(args[2]);
                    if (port > 65535)
                        throw new NumberFormatException();
                } catch (NumberFormatException e) {
                    System.out.println("ポート番号に不正な値"
                        + args[2] + "が指定されました。");
                    System.exit(1);
                }
            }
            do {
                // A failed connection ends the whole program rather than retrying the session.
                Socket socket = null;
                try {
                    socket = new Socket(addr, port);
                } catch (IOException e) {
                    System.out.println("ネットワーク側の接続先"
                        + addr + "のポート" + port + "に接続できませんでした。");
                    System.exit(1);
                }
                ObexServerConnection os = null;
                try {
                    os = ObexManager.getServer("IrDA");
                } catch (ObexException e) {
                    System.out.println("サーバーオブジェクトの取得に失敗しました。");
                    System.out.println("スタックトレース");
                    e.printStackTrace();
                    System.exit(1);
                }
                ObexClientConnection oc = null;
                try {
                    oc = ObexManager.getClient("TCP/IP", socket);
                } catch (ObexException e) {
                    System.out.println("クライアントオブジェクトの取得に失敗しました。");
                    System.out.println("スタックトレース");
                    e.printStackTrace();
                    System.exit(1);
                }
                //接続処理。
                bridge(os, oc, "赤外線", "ネットワーク");
                // Each object is closed in its own try so one failure does not stop the others.
                try {
                    os.close();
                } catch (ObexException e) {
                }
                try {
                    oc.close();
                } catch (ObexException e) {
                }
                try {
                    socket.close();
                } catch (IOException e) {
                }
            } while (true);
        } else {
            // Shown when there are no arguments, the mode word is unknown, or there are too many
            // arguments.
            System.out.println("赤外線側をサーバーとする場合\n"
                + "    java inbridge server [port]\n\n"
                + "赤外線側をクライアントとする場合\n"
                + "    java inbridge client [address] [port]");
        }
    }

    /**
     * bridgeする関数です。
     *
     * @param os OBEX接続サーバー側オブジェクト
     * @param oc OBEX接続クライアント側オブジェクト
     */
    static void bridge(ObexServerConnection os,
                       ObexClientConnection oc,
                       String strS,
                       String strC) {
        // The server side must accept a peer before the client side connects, so the far end is
        // contacted only once someone has arrived on this side. Either failure exits the program.
        System.out.println(strS + "側接続待ち中です。");
        try {
            os.accept();
        } catch (ObexException e) {
            System.out.println("接続待ちに失敗しました。");
            System.out.println("スタックトレース");
            e.printStackTrace();
            System.exit(1);
        }
        System.out.println(strC + "側接続中です。");
        try {
            oc.connect();
        } catch (ObexException e) {
            System.out.println("接続に失敗しました。");
            System.out.println("スタックトレース");
            e.printStackTrace();
            System.exit(1);
        }
        try {
            // Each pass relays one request and its response. The loop ends only through an
            // ObexException, which is caught below.
            do {
                System.out.println(strS + "側リクエスト待ちです。");
                os.receiveRequest();
                int ope = os.getOperation();
                oc.setOperation(ope);
                //エラーが出たら、スルー。
                try {
                    // Each header is copied in its own try, so a RuntimeException from a getter or
                    // setter skips only that header and the others are still forwarded.
                    oc.setDescription(os.getDescription());
                } catch (RuntimeException e) {
                }
                try {
                    oc.setName(os.getName());
                } catch (RuntimeException e) {
                }
                try {
                    oc.setTime(os.getTime());
                } catch (RuntimeException e) {
                }
                try {
                    oc.setType(os.getType());
                } catch (RuntimeException e) {
                }

                InputStream is = null;
                OutputStream oes = null;
                // PUT
                if (ope == 0x82) {
                    try {
                        // The whole body is buffered in memory, sized by the declared content
                        // length. readNBytes stops early only at end of stream. If getting the
                        // length or the streams throws a RuntimeException, the request is
                        // forwarded without a body.
                        byte[] buf = new byte[os.getContentLength()];
                        is = os.openInputStream();
                        oes = oc.openOutputStream();
                        is.readNBytes(buf, 0, buf.length);
                        oes.write(buf);
                        oes.close();
                        is.close();
                    } catch (RuntimeException e) {
                        System.out.println("BODYヘッダによるデータがありませんでした。");
                        //RuntimeException系は放置。
                    } catch (IOException e) {
                        //予期しない。
                        System.out.println("予期しないIOException例外クラスがthrowされました。");
                        System.out.println("スタックトレース");
                        e.printStackTrace();
                        System.exit(1);
                    }
                }
                System.out.println(strC + "側にリクエストを送信中です。");
                // The PUT body is written to the client's output stream before this send. The GET
                // body can be read from the client only after it.
                oc.sendRequest();
                // GET
                if (ope == 0x83) {
                    try {
                        // The response body from the far side is copied into the server side's
                        // output stream. This must happen before sendResponse so the body goes out
                        // with the response.
                        byte[] buf = new byte[oc.getContentLength()];
                        is = oc.openInputStream();
                        oes = os.openOutputStream();
                        is.readNBytes(buf, 0, buf.length);
                        oes.write(buf);
                        oes.close();
                        is.close();
                    } catch (RuntimeException e) {
                        System.out.println("BODYヘッダによるデータがありませんでした。");
                        //RuntimeException系は放置。
                    } catch (IOException e) {
                        //予期しない。
                        System.out.println("予期しないIOException例外クラスがthrowされました。");
                        System.out.println("スタックトレース");
                        e.printStackTrace();
                        System.exit(1);
                    }
                }
                // Headers from the far side's response are passed back to the original requester,
                // again skipping any that throw.
                try {
                    os.setDescription(oc.getDescription());
                } catch (RuntimeException e) {
                }
                try {
                    os.setName(oc.getName());
                } catch (RuntimeException e) {
                }
                try {
                    os.setTime(oc.getTime());
                } catch (RuntimeException e) {
                }
                try {
                    os.setType(oc.getType());
                } catch (RuntimeException e) {
                }
                System.out.println(strS + "側にレスポンスを送信中です。");
                // The far side's response code is returned to the requester unchanged.
                os.sendResponse(oc.getResponseCode());
            } while (true);
        } catch (ObexException e) {
            // 接続解除
            if (e.getStatus() == ObexException.DISCONNECTED)
                System.out.println("接続が解除されました。");
            else {
                //予期しない。
                System.out.println("OBEX処理中に例外がthrowされました。");
                System.out.println("スタックトレース");
                e.printStackTrace();
            }
        }
    }
}
