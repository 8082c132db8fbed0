/*
 * Runs the project's compiled classes in a separate JVM for a test and sends the program's output
 * to a numbered log file next to the working folder. A test polls that log with waitFor until the
 * expected text appears, then calls end to wait for exit and read the whole output. Each started
 * process is kept in a static list so that stopAll can kill leftover processes after a test.
 * freePort gives out local ports that have not been given out before.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * テストの中で obex や inbridge を、README の java コマンドと同じく別のプロセスで動かします。
 */
class Program {
    private static final List<Process> started = new ArrayList<>();
    private static final Set<String> givenPorts = new HashSet<>();
    /**
     * Numbers the log files within one JVM, so the names run program0.log, program1.log, and so
     * on.
     */
    private static int count;
    private final Process process;
    private final File log;

    /**
     * @param dir  作業フォルダ
     * @param args -cp の後に続く引数
     */
    Program(File dir, String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8",
                "-cp", new File("target/classes").getAbsolutePath()));
        command.addAll(Arrays.asList(args));
        // The log goes in the parent of dir rather than in dir itself; for dir /tmp/t/a, the first
        // log is /tmp/t/program0.log.
        log = new File(dir.getParentFile(), "program" + count++ + ".log");
        // Because stderr is merged into the same log, output() and the assertion messages show
        // both streams.
        process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
        started.add(process);
    }

    String output() throws IOException {
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    /** 出力に text が現れるまで待ちます。 */
    Program waitFor(String text) throws Exception {
        // The log is read again on each pass, every 20 ms, and i < 500 limits the wait to about 10
        // seconds. The test fails with the log as its message if the process exits first.
        for (int i = 0; !output().contains(text); i++) {
            assertTrue(output(), process.isAlive() && i < 500);
            Thread.sleep(20);
        }
        return this;
    }

    /** 終わるのを待って、出力を返します。 */
    String end() throws Exception {
        // After 30 seconds the test fails and the process is left in started for stopAll.
        assertTrue(output(), process.waitFor(30, TimeUnit.SECONDS));
        return output();
    }

    /** テストの後、残ったプロセスを終わらせます。 */
    static void stopAll() {
        for (Process p : started) p.destroyForcibly();
        started.clear();
    }

    /** 空いているポートを、一度渡したものを除いて返します。 */
    static String freePort() throws IOException {
        // Port 0 lets the system choose a free port, and the socket is closed before the number is
        // used.
        try (ServerSocket s = new ServerSocket(0)) {
            String port = Integer.toString(s.getLocalPort());
            // If the port was given out before, it tries again, so two programs in one test do not
            // get the same port.
            return givenPorts.add(port) ? port : freePort();
        }
    }
}
