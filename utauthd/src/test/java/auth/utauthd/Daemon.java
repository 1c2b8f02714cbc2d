package auth.utauthd;

import auth.protocol.Protocol;
import auth.sessiond.utsessiond;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Test helper: utauthd started as its start command starts it (its own
 * process, the modules loaded from target/modules, the stand-in native
 * libraries), with the stand-in session daemon running in this JVM, and
 * a terminal and a callback client that speak their line protocols.
 */
class Daemon {

    final File dir;
    utsessiond sessiond;
    final int port;
    final int callbackPort;
    private Process process;

    /**
     * @param settings overrides of the test's settings
     * @param terminals the TerminalId module's terminal file
     */
    Daemon(String name, Properties settings, String terminals) throws Exception {
        this(name, settings, terminals, false);
    }

    /**
     * @param waitForDebugger start with -w: return once the daemon waits
     */
    Daemon(String name, Properties settings, String terminals,
           boolean waitForDebugger) throws Exception {
        // Each test name has its own directory, emptied first so files from a run before cannot
        // affect this one.
        dir = new File("target/it/" + name).getAbsoluteFile();
        deleteAll(dir);
        new File(dir, "tokens").mkdirs();
        sessiond = new utsessiond(0, new File(dir, "tokens"), false);
        sessiond.start();
        // The ports are free only at the moment of the check; utauthd binds them when it starts.
        port = freePort();
        callbackPort = freePort();

        Properties p = new Properties();
        p.setProperty("root", new File("target/modules").getAbsolutePath());
        p.setProperty("port", "" + port);
        p.setProperty("callbackPort", "" + callbackPort);
        p.setProperty("sessionHost", "localhost");
        p.setProperty("sessionPort", "" + sessiond.getPort());
        p.setProperty("tokenDir", new File(dir, "tokens").getPath());
        p.setProperty("adminFile", new File(dir, "admin.db").getPath());
        p.setProperty("timeout", "5000");
        p.setProperty("debug", "true");
        p.setProperty("terminalTokens", "card");
        p.setProperty("module.1", "TerminalId.1 -c " + new File(dir, "terminals"));
        p.setProperty("module.2", "StartSession.1 -a pseudo,card -s default");
        p.setProperty("module.3", "Authxlation.1");
        p.setProperty("module.4", "StartxlationSession.1 -a auth -s default");
        // The test's own settings go in last, so they replace these defaults.
        p.putAll(settings);
        write("terminals", terminals);
        write("admin.db", "");
        FileOutputStream out = new FileOutputStream(new File(dir, "utauthd.properties"));
        p.store(out, null);
        out.close();

        // The child JVM gets this JVM's class path and library path, so it runs the same classes
        // and native libraries as the test.
        ProcessBuilder pb = new ProcessBuilder("java",
            "-Djava.library.path=" + System.getProperty("java.library.path"),
            "-cp", System.getProperty("java.class.path"),
            "auth.utauthd.utauthd", "-c", new File(dir, "utauthd.properties").getPath());
        if (waitForDebugger) {
            // Added after the settings file argument; utauthd reads its options in any order.
            pb.command().add("-w");
        }
        pb.environment().put("UTCRYPTO_KEY", new File(dir, "key.pem").getPath());
        // Standard error goes into daemon.log too, so waitForLog and the failure messages see
        // everything the daemon prints.
        pb.redirectErrorStream(true);
        pb.redirectOutput(new File(dir, "daemon.log"));
        process = pb.start();
        // Returns only once the daemon is listening, or, with -w, once it waits for "continue".
        waitForLog(waitForDebugger ? "waiting for" : "utauthd listening on port");
    }

    void write(String file, String text) throws IOException {
        // ISO-8859-1 writes one byte per character, matching how log and sid read files back.
        Files.write(new File(dir, file).toPath(), text.getBytes("8859_1"));
    }

    String log() throws IOException {
        return new String(Files.readAllBytes(new File(dir, "daemon.log").toPath()), "8859_1");
    }

    void waitForLog(String text) throws Exception {
        waitForLog(text, 1);
    }

    /** waits until the log holds text that many times */
    void waitForLog(String text, int times) throws Exception {
        // 200 tries of 50 ms give up after about 10 s; a dead process fails at once with its log.
        for (int i = 0; i < 200; i++) {
            // With limit -1 trailing empty pieces are kept, so pieces are occurrences plus one:
            // text found twice gives 3, which passes for times 2.
            if (log().split(java.util.regex.Pattern.quote(text), -1).length > times) {
                return;
            }
            if (!process.isAlive()) {
                throw new IllegalStateException("utauthd ended:\n" + log());
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("no \"" + text + "\" in:\n" + log());
    }

    void stop() throws Exception {
        if (process != null) {
            // Waits for the process to end so its files and ports are free before the next test
            // clears the directory.
            process.destroy();
            process.waitFor();
        }
        sessiond.stop();
    }

    /**
     * Stop the session daemon stand-in, start a new one on its port and
     * have utauthd attach to it with wakeup.
     * @param deviceManager true for one that answers no request
     */
    void restartSessiond(boolean deviceManager) throws Exception {
        // The new one uses the same port because utauthd's settings name it.
        int port = sessiond.getPort();
        sessiond.stop();
        sessiond = new utsessiond(port, new File(dir, "tokens"), deviceManager);
        sessiond.start();
        callback("wakeup localhost:" + port + " SessionManager\n");
        waitForLog("dm.setSocket() returned", 2);
    }

    Term terminal() throws IOException {
        return new Term(new Socket("localhost", port));
    }

    /**
     * One request on the callback port: the lines, then all it answers
     * until it closes the connection.
     */
    String callback(String lines) throws IOException {
        // Reads until the daemon closes the connection, so it suits only commands that close; the
        // 10 s timeout turns a missing close into a SocketTimeoutException.
        Socket s = new Socket("localhost", callbackPort);
        try {
            s.setSoTimeout(10000);
            Writer w = new OutputStreamWriter(s.getOutputStream(), "8859_1");
            w.write(lines);
            w.flush();
            BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), "8859_1"));
            StringBuffer answer = new StringBuffer();
            String line;
            while ((line = r.readLine()) != null) {
                answer.append(line).append('\n');
            }
            return answer.toString();
        } finally {
            s.close();
        }
    }

    /** a connection to the callback port, for requests that stay open */
    Term callbackClient() throws IOException {
        return new Term(new Socket("localhost", callbackPort));
    }

    /**
     * Insert a pseudo token at a new terminal and connect it.
     * @return the session id
     */
    String connect(Term t, String sn) throws Exception {
        t.insert(sn, "pseudo", sn);
        Hashtable conn = t.expect("connInf");
        // connRsp must carry the tokenSeq from the connInf it answers.
        t.send("connRsp hw=test-terminal tokenSeq=" + conn.get("tokenSeq"));
        String sid = sid("pseudo." + sn);
        if (!sessiond.waitFor("permit " + sid, 5000)) {
            throw new IllegalStateException("no permit for " + sid);
        }
        return sid;
    }

    /** the session id the session daemon handed out for a token */
    String sid(String token) throws IOException {
        // The token file path comes from replacing every '.' with '/': "pseudo.X" is read from
        // tokens/pseudo/X.
        return new String(Files.readAllBytes(new File(dir, "tokens/"
            + token.replace('.', '/')).toPath()), "8859_1").trim();
    }

    static int freePort() throws IOException {
        // Port 0 has the system pick a free port.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    static void deleteAll(File f) {
        File[] files = f.listFiles();
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        for (int i = 0; files != null && i < files.length; i++) {
            deleteAll(files[i]);
        }
        f.delete();
    }

    /**
     * A terminal: sends lines, reads the daemon's messages.
     */
    static class Term {
        final Socket socket;
        final BufferedReader in;
        final Writer out;

        Term(Socket socket) throws IOException {
            this.socket = socket;
            // A 10 s read timeout makes a missing message fail the test instead of hanging it.
            socket.setSoTimeout(10000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "8859_1"));
            out = new OutputStreamWriter(socket.getOutputStream(), "8859_1");
        }

        void send(String line) throws IOException {
            out.write(line + "\n");
            out.flush();
        }

        /** an insert of a token at the terminal with serial number sn */
        void insert(String sn, String type, String id) throws IOException {
            send("infoReq event=insert type=" + type + " id=" + id
                 + " hw=test-terminal sn=" + sn + " fw=1.0");
        }

        /**
         * @return the next message with this command, others skipped
         */
        Hashtable expect(String command) throws IOException {
            String line;
            while ((line = in.readLine()) != null) {
                Hashtable h = Protocol.parse(line);
                // Messages with other commands are read and dropped; an end of stream before a
                // match throws.
                if (command.equals(h.get("_command"))) {
                    return h;
                }
            }
            throw new IOException("closed before " + command);
        }

        /** @return true if the daemon closed the connection */
        boolean closed() throws IOException {
            // Lines read here are discarded; a read timeout means the daemon still holds the
            // connection open.
            try {
                while (in.readLine() != null) {
                }
                return true;
            } catch (SocketTimeoutException e) {
                return false;
            }
        }

        void close() throws IOException {
            socket.close();
        }
    }
}
