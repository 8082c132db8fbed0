/*
 * Drives the obex command end to end: each test starts a server in serverDir on a free TCP port
 * and runs clients in clientDir against localhost. The resulting files are then compared byte for
 * byte. The cases cover PUT, GET, refusals, server options, password authentication and the IrDA
 * transport. usage instead calls obex.main in this process and inspects what it prints. tearDown
 * stops every program started.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * obex の put、get、server とその使用法。server と client はそれぞれ別のフォルダで動かします。
 */
public class ObexTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    File serverDir;
    File clientDir;
    String port;
    /**
     * At 150000 bytes, the data is larger than the 65535-byte MAX_PACKET, so its transfer spans at
     * least three packets.
     */
    byte[] big = new byte[150000];

    @Before
    public void setUp() throws Exception {
        serverDir = temp.newFolder("server");
        clientDir = temp.newFolder("client");
        port = Program.freePort();
        // A fixed seed gives the same content on every run.
        new Random(1).nextBytes(big);
    }

    @After
    public void tearDown() {
        Program.stopAll();
    }

    Program server(String... options) throws Exception {
        String[] args = new String[options.length + 5];
        // The five fixed arguments come first, then the test's own options.
        System.arraycopy(new String[] {"obex", "server", "-verbose", "-port", port}, 0, args, 0, 5);
        System.arraycopy(options, 0, args, 5, options.length);
        return new Program(serverDir, args).waitFor("serverとして受付を開始します。");
    }

    String client(String command, String... args) throws Exception {
        String[] all = new String[args.length + 6];
        // The six fixed arguments come first, then the command's own arguments.
        System.arraycopy(new String[] {"obex", command, "-address", "localhost", "-port", port}, 0, all, 0, 6);
        System.arraycopy(args, 0, all, 6, args.length);
        return new Program(clientDir, all).end();
    }

    static void write(File dir, String name, byte[] data) throws Exception {
        Files.write(new File(dir, name).toPath(), data);
    }

    static byte[] read(File dir, String name) throws Exception {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    @Test
    public void put() throws Exception {
        write(clientDir, "a.txt", "hello".getBytes());
        write(clientDir, "big.bin", big);
        Program server = server();
        // missing.txt sits between two real files, so the error for it must not stop the later
        // transfer of big.bin.
        String out = client("put", "-autoname", "a.txt", "missing.txt", "big.bin");
        server.end();
        assertTrue(out, out.contains("ファイル“missing.txt”は存在しません。"));
        assertArrayEquals("hello".getBytes(), read(serverDir, "a.txt"));
        assertArrayEquals(big, read(serverDir, "big.bin"));
        // NAMEヘッダが無ければ既定の名前
        server = server();
        client("put", "a.txt");
        server.end();
        // This expects a PUT without a NAME header to be saved as server_0.dat.
        assertArrayEquals("hello".getBytes(), read(serverDir, "server_0.dat"));
    }

    @Test
    public void putOutsideTheFolderIsRefused() throws Exception {
        write(clientDir, "a.txt", "hello".getBytes());
        Program server = server();
        client("put", "-name", "../x", "a.txt");
        // The target "../x" would resolve to the temporary root, the parent of serverDir, so this
        // checks that nothing was written there.
        assertTrue(server.end().contains("ファイル名“../x”は保存先フォルダの外を指しています。"));
        assertFalse(new File(temp.getRoot(), "x").exists());
    }

    @Test
    public void get() throws Exception {
        write(serverDir, "a.txt", "hello".getBytes());
        write(serverDir, "big.bin", big);
        Program server = server();
        client("get", "-autoname", "a.txt", "big.bin");
        server.end();
        assertArrayEquals("hello".getBytes(), read(clientDir, "a.txt"));
        assertArrayEquals(big, read(clientDir, "big.bin"));
    }

    @Test
    public void getRefusals() throws Exception {
        write(serverDir, "a.txt", "hello".getBytes());
        write(serverDir, "b.txt", "typed".getBytes());
        write(serverDir, "b.txt.type", "text/plain".getBytes());
        // 無いファイルとTYPEの無いリクエストは断り、サーバーは続けて a.txt を返す
        Program server = server();
        String out = client("get", "-verbose", "-autoname", "missing.txt", "b.txt", "a.txt");
        server.end();
        // The pattern requires, in request order, status 0x44, then 0x4f, then a success line.
        assertTrue(out, out.matches("(?s).*0x44 .*0x4f .*成功しました。.*"));
        assertArrayEquals("hello".getBytes(), read(clientDir, "a.txt"));
        server = server();
        out = client("get", "-verbose", "-name", "../x", "y");
        server.end();
        // This expects a GET whose name leaves the server folder to fail with status 0x44.
        assertTrue(out, out.contains("ステータスは 0x44 でした。"));
        server = server();
        // With a matching -type, the typed file b.txt is served.
        client("get", "-type", "text/plain", "-autoname", "b.txt");
        server.end();
        assertArrayEquals("typed".getBytes(), read(clientDir, "b.txt"));
    }

    @Test
    public void serverOptions() throws Exception {
        write(clientDir, "a.txt", "hello".getBytes());
        write(serverDir, "a.txt", "hello".getBytes());
        new File(serverDir, "sub").mkdir();
        Program server = server("-setpath", "accept", "-name", "not-accept");
        client("put", "-setpath", "sub", "-autoname", "a.txt");
        server.end();
        // With setpath accepted and names not accepted, this expects the file in sub under the
        // default name server_1.dat.
        assertArrayEquals("hello".getBytes(), read(serverDir, "sub/server_1.dat"));
        server = server("-setpath", "not-accept");
        client("put", "-setpath", "sub", "-name", "b.txt", "a.txt");
        server.end();
        // With setpath not accepted, this expects the file in the server folder under its NAME.
        assertTrue(new File(serverDir, "b.txt").exists());
        server = server("-get", "disable");
        assertTrue(client("put", "-verbose", "a.txt").contains("ステータスは 0x45 でした。"));
        server.end();
        server = server("-put", "disable");
        assertTrue(client("get", "-verbose", "-autoname", "a.txt").contains("ステータスは 0x45 でした。"));
        server.end();
    }

    @Test
    public void authenticatedPut() throws Exception {
        write(clientDir, "a.txt", "hello".getBytes());
        // The client must send both the password and the user ID that the server requires.
        Program server = server("-userid", "alice", "-password", "secret");
        client("put", "-userid", "alice", "-password", "secret", "-autoname", "a.txt");
        server.end();
        assertArrayEquals("hello".getBytes(), read(serverDir, "a.txt"));
    }

    @Test
    public void authenticationRefusals() throws Exception {
        write(clientDir, "a.txt", "hello".getBytes());
        // The three cases are a wrong password, no credentials, and a wrong user ID. Each must
        // fail with status 5 (AUTHENTICATION_FAILED) and leave no file on the server.
        String[][] clients = {{"-password", "wrong"}, {}, {"-userid", "bob", "-password", "secret"}};
        for (String[] credentials : clients) {
            Program server = server("-userid", "alice", "-password", "secret");
            String[] args = Arrays.copyOf(credentials, credentials.length + 2);
            args[credentials.length] = "-autoname";
            args[credentials.length + 1] = "a.txt";
            String out = client("put", args);
            server.end();
            assertTrue(out, out.startsWith("処理がコード 5 で失敗しました。"));
            assertFalse(new File(serverDir, "a.txt").exists());
        }
    }

    @Test
    public void putOverInfrared() throws Exception {
        write(clientDir, "a.txt", "hello".getBytes());
        // The port is passed as irda.port with no -address, so both programs use the IrDA
        // transport.
        String irda = "-Dirda.port=" + port;
        Program server = new Program(serverDir, irda, "obex", "server", "-verbose").waitFor("serverとして受付を開始します。");
        new Program(clientDir, irda, "obex", "put", "-autoname", "a.txt").end();
        server.end();
        assertArrayEquals("hello".getBytes(), read(serverDir, "a.txt"));
        // 通信範囲に相手がいなければ、すぐに失敗する
        String out = new Program(clientDir, irda, "obex", "put", "a.txt").end();
        assertTrue(out, out.startsWith("処理がコード 2 で失敗しました。"));
    }

    @Test
    public void usage() throws Exception {
        assertTrue(obex("help").contains("java obex help"));
        assertTrue(obex().contains("コマンドを指定してください。"));
        assertTrue(obex("frob").contains("不明なコマンド“frob”が指定されました。"));
        assertTrue(obex("put", "-port").contains("オプション“-port”のパラメータが足りません。"));
        assertTrue(obex("put", "-address", "localhost", "a.txt").contains("ペアで使用する必要があります。"));
        assertTrue(obex("server", "-type", "x").contains("-typeオプションはserverでは使用できません。"));
        // Nothing listens on port, so the exact connection-failure line is expected.
        assertEquals("指定されたホスト“localhost”のポート“" + port + "”に接続することができませんでした。\n",
                obex("put", "-address", "localhost", "-port", port, "a.txt"));
    }

    static String obex(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Output is captured in UTF-8 so the Japanese messages decode correctly below.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            obex.main(args);
        } finally {
            // Restored in finally, so a failing main still returns System.out to its earlier
            // stream.
            System.setOut(out);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
