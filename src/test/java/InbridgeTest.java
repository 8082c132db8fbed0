/*
 * Checks both inbridge modes end to end by running obex servers and clients and the bridge as
 * separate Program instances. The IrDA side is directed at a free local port through the irda.port
 * property. In server mode, one bridge instance accepts two network clients in turn; in client
 * mode, a bridge is started for each transfer. Each check compares the transferred file's bytes,
 * and tearDown stops every program started.
 */
import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * inbridge の二つのモードで、PUT と GET を一つずつ中継します。赤外線側は stubs/ の代わりを使います。
 */
public class InbridgeTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void tearDown() {
        Program.stopAll();
    }

    /**
     * The arguments are the irda.port property first, then "obex", then the given ones.
     */
    static Program obex(File dir, String irda, String... args) throws Exception {
        String[] all = new String[args.length + 2];
        all[0] = "-Dirda.port=" + irda;
        all[1] = "obex";
        System.arraycopy(args, 0, all, 2, args.length);
        return new Program(dir, all);
    }

    @Test
    public void serverMode() throws Exception {
        File infrared = temp.newFolder("infrared");
        File network = temp.newFolder("network");
        String irda = Program.freePort();
        String port = Program.freePort();
        Files.write(new File(network, "f.txt").toPath(), "put".getBytes());
        // The infrared-side server and the bridge are each awaited on their ready message before
        // the next program starts.
        obex(infrared, irda, "server", "-verbose").waitFor("serverとして受付を開始します。");
        Program bridge = new Program(temp.newFolder("bridge"), "-Dirda.port=" + irda, "inbridge", "server", port)
                .waitFor("ネットワーク側接続待ち中です。");
        // The network client reaches the bridge over TCP at localhost:port, and the bridge relays
        // the PUT over the IrDA port into the infrared folder.
        obex(network, irda, "put", "-address", "localhost", "-port", port, "-autoname", "f.txt").end();
        assertArrayEquals("put".getBytes(), Files.readAllBytes(new File(infrared, "f.txt").toPath()));
        // 次のクライアントを、再起動せずに受け付ける
        bridge.waitFor("接続が解除されました。\nネットワーク側接続待ち中です。");
        Files.write(new File(infrared, "g.txt").toPath(), "get".getBytes());
        // A new infrared-side server is started before the GET.
        obex(infrared, irda, "server", "-verbose").waitFor("serverとして受付を開始します。");
        // The GET travels the same path in reverse, so g.txt lands in the network folder.
        obex(network, irda, "get", "-address", "localhost", "-port", port, "-autoname", "g.txt").end();
        assertArrayEquals("get".getBytes(), Files.readAllBytes(new File(network, "g.txt").toPath()));
    }

    @Test
    public void clientMode() throws Exception {
        File infrared = temp.newFolder("infrared");
        File network = temp.newFolder("network");
        Files.write(new File(infrared, "f.txt").toPath(), "put".getBytes());
        Files.write(new File(network, "g.txt").toPath(), "get".getBytes());
        // ネットワーク側のサーバーは一回ごとに終わるので、中継も二回起動する
        String[][] jobs = {{"put", "f.txt"}, {"get", "g.txt"}};
        for (String[] job : jobs) {
            // New ports are taken for each job because both the network-side server and the bridge
            // are started again.
            String irda = Program.freePort();
            String port = Program.freePort();
            obex(network, irda, "server", "-verbose", "-port", port).waitFor("serverとして受付を開始します。");
            new Program(temp.newFolder(), "-Dirda.port=" + irda, "inbridge", "client", "localhost", port)
                    .waitFor("赤外線側接続待ち中です。");
            // The infrared-side client uses no -address, so it talks over the IrDA port to the
            // bridge.
            obex(infrared, irda, job[0], "-autoname", job[1]).end();
        }
        assertArrayEquals("put".getBytes(), Files.readAllBytes(new File(network, "f.txt").toPath()));
        assertArrayEquals("get".getBytes(), Files.readAllBytes(new File(infrared, "g.txt").toPath()));
    }
}
