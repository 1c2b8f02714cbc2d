/*
 * Stand-in for the session daemon utsessiond (and, with -d, for the
 * device manager) that utauthd's SessionManager / DeviceManager talk to.
 * Not the real product: a small test double that speaks just enough of
 * the callback/attach protocol and the session commands.
 *
 * A request on the stand-in's own (loopback) port is one line:
 *   callback <callbackPort> <cookie>   from utauthd: reply "OK", close, then
 *        connect back to the requester's address at <callbackPort>, send
 *        "attach <ownHost>:<ownPort> <cookie>" and keep that connection as
 *        a command channel
 *   tell <line...>   send <line...> to utauthd on the most recently attached
 *        command channel; reply "OK" or "error: not attached"
 *   sessions         one line "<sid> <token> <state>" per session, then "end"
 *   log              every line received on command channels, then "end"
 *   anything else    "error: unknown command"
 * after which the connection is closed.
 *
 * On a command channel, in session manager mode, each line gets one reply:
 *   create <token>   OK/create <sid>     (writes tokenDir/<token as path>)
 *   permit <sid> ... OK/permit <sid>     or ERR/permit unknown session <sid>
 *   revoke <sid> ... OK/revoke <sid>     or ERR/revoke unknown session <sid>
 *   destroy <sid>    OK/destroy <sid>    or ERR/destroy unknown session <sid>
 *   other            ERR/unknown <line>
 * In device manager mode (-d) lines are only recorded, never answered.
 * Sessions are kept in memory only, so on start the token folder is
 * emptied of the token files an earlier run left.
 */
package auth.sessiond;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Session daemon stand-in.
 */
public class utsessiond {

    private static final String ENCODING = "ISO-8859-1";

    /** one session known to the stand-in */
    private static class Session {
        String sid;
        String token;
        String state = "created";   // created, permitted, revoked
        String permitLine = null;

        Session(String sid, String token) {
            this.sid = sid;
            this.token = token;
        }
    }

    /** one attached command channel */
    private static class Channel {
        Socket socket;
        BufferedWriter out;

        Channel(Socket socket, BufferedWriter out) {
            this.socket = socket;
            this.out = out;
        }
    }

    private ServerSocket server;
    private File tokenDir;
    private boolean deviceManager;
    private Thread acceptThread = null;
    private volatile boolean stopped = false;

    private Vector receivedLines = new Vector();   // String
    private Vector openSockets = new Vector();     // Socket
    private Vector channels = new Vector();        // Channel, attach order

    private Hashtable sessions = new Hashtable();  // sid -> Session
    private Hashtable sidByToken = new Hashtable(); // token -> sid
    private Vector sessionOrder = new Vector();    // sid, creation order
    private int counter = 0;
    private SecureRandom random = new SecureRandom();

    private static int threadCount = 0;

    /**
     * Create the stand-in and bind its port on the loopback address.
     * @param port the port, 0 for any free port
     * @param tokenDir where the token files are written; emptied here
     * @param deviceManager true for device manager mode (no replies)
     * @throws IOException if the port cannot be bound
     */
    public utsessiond(int port, File tokenDir, boolean deviceManager)
            throws IOException {
        this.tokenDir = tokenDir;
        this.deviceManager = deviceManager;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        removeAll(tokenDir);
    }

    /** remove everything below dir, keeping dir itself */
    private static void removeAll(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            removeAll(files[i]);
            files[i].delete();
        }
    }

    /**
     * @return the port the stand-in listens on
     */
    public int getPort() {
        return server.getLocalPort();
    }

    /**
     * Start the accept thread.
     */
    public synchronized void start() {
        if (acceptThread != null) {
            return;
        }
        acceptThread = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "utsessiond-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /**
     * Close the server socket and every open connection.
     */
    public void stop() {
        stopped = true;
        try { server.close(); } catch (IOException e) {}
        Vector copy;
        synchronized (openSockets) {
            copy = new Vector(openSockets);
            openSockets.removeAllElements();
        }
        for (int i = 0; i < copy.size(); i++) {
            try { ((Socket) copy.elementAt(i)).close(); } catch (IOException e) {}
        }
        synchronized (channels) {
            channels.removeAllElements();
        }
        synchronized (receivedLines) {
            receivedLines.notifyAll();
        }
        if (acceptThread != null) {
            try { acceptThread.join(); } catch (InterruptedException e) {}
        }
    }

    /**
     * @return a copy of the lines received on command channels, in order
     */
    public Vector received() {
        synchronized (receivedLines) {
            return new Vector(receivedLines);
        }
    }

    /**
     * Wait until some received line starts with prefix.
     * @param prefix the prefix
     * @param millis how long to wait at most
     * @return true if such a line was seen in time
     */
    public boolean waitFor(String prefix, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        synchronized (receivedLines) {
            while (true) {
                for (int i = 0; i < receivedLines.size(); i++) {
                    if (((String) receivedLines.elementAt(i)).startsWith(prefix)) {
                        return true;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    receivedLines.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    /**
     * Send a line to utauthd on the most recently attached command channel.
     * @param line the line (without newline)
     * @throws IOException if not attached or the write fails
     */
    public void tell(String line) throws IOException {
        Channel ch = null;
        synchronized (channels) {
            if (channels.size() > 0) {
                ch = (Channel) channels.lastElement();
            }
        }
        if (ch == null) {
            throw new IOException("not attached");
        }
        synchronized (ch.out) {
            ch.out.write(line);
            ch.out.write("\n");
            ch.out.flush();
        }
    }

    /**
     * Options: -p port (7011), -t tokenDir (/tmp/utsessiond/tokens),
     * -d device manager mode.
     */
    public static void main(String[] args) {
        int port = 7011;
        String dir = "/tmp/utsessiond/tokens";
        boolean dm = false;
        try {
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("-p")) {
                    port = Integer.parseInt(args[++i]);
                } else if (args[i].equals("-t")) {
                    dir = args[++i];
                } else if (args[i].equals("-d")) {
                    dm = true;
                } else {
                    usage();
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            usage();
        } catch (NumberFormatException e) {
            usage();
        }
        utsessiond sd = null;
        try {
            sd = new utsessiond(port, new File(dir), dm);
        } catch (IOException e) {
            System.err.println("utsessiond: cannot listen on " + port + ": " + e);
            System.exit(1);
        }
        sd.start();
        System.out.println("utsessiond listening on " + sd.getPort());
        System.out.flush();
        while (true) {
            try {
                sd.acceptThread.join();
                break;
            } catch (InterruptedException e) {
            }
        }
    }

    private static void usage() {
        System.err.println("usage: utsessiond [-p port] [-t tokenDir] [-d]");
        System.exit(2);
    }

    /* ---------------------------------------------------------------- */

    private void acceptLoop() {
        while (!stopped) {
            final Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                if (!stopped) {
                    System.err.println("utsessiond: accept: " + e);
                }
                return;
            }
            if (!addSocket(s)) {
                return;
            }
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        handleRequest(s);
                    } finally {
                        closeSocket(s);
                    }
                }
            }, "utsessiond-request" + nextThreadNumber());
            t.setDaemon(true);
            t.start();
        }
    }

    private static synchronized int nextThreadNumber() {
        return threadCount++;
    }

    /** register an open socket; false (and closed) if already stopped */
    private boolean addSocket(Socket s) {
        synchronized (openSockets) {
            if (!stopped) {
                openSockets.addElement(s);
                return true;
            }
        }
        try { s.close(); } catch (IOException e) {}
        return false;
    }

    private void closeSocket(Socket s) {
        synchronized (openSockets) {
            openSockets.removeElement(s);
        }
        try { s.close(); } catch (IOException e) {}
    }

    /** handle the first line of a connection to our own port */
    private void handleRequest(Socket s) {
        String line;
        BufferedWriter out;
        try {
            BufferedReader in = new BufferedReader(
                new InputStreamReader(s.getInputStream(), ENCODING));
            out = new BufferedWriter(
                new OutputStreamWriter(s.getOutputStream(), ENCODING));
            line = in.readLine();
        } catch (IOException e) {
            return;
        }
        if (line == null) {
            return;
        }
        StringTokenizer st = new StringTokenizer(line, " \t");
        String cmd = st.hasMoreTokens() ? st.nextToken() : "";
        try {
            if (cmd.equals("callback")) {
                int cbPort;
                String cookie;
                try {
                    cbPort = Integer.parseInt(st.nextToken());
                    cookie = st.nextToken();
                } catch (Exception e) {
                    reply(out, "error: malformed callback");
                    return;
                }
                InetAddress peer = s.getInetAddress();
                reply(out, "OK");
                closeSocket(s);
                attach(peer, cbPort, cookie);
            } else if (cmd.equals("tell")) {
                String rest = line.trim().substring(4).trim();
                if (rest.length() == 0) {
                    reply(out, "error: nothing to tell");
                    return;
                }
                try {
                    tell(rest);
                    reply(out, "OK");
                } catch (IOException e) {
                    reply(out, "error: " + e.getMessage());
                }
            } else if (cmd.equals("sessions")) {
                Vector v = new Vector();
                synchronized (this) {
                    for (int i = 0; i < sessionOrder.size(); i++) {
                        Session ses = (Session) sessions.get(sessionOrder.elementAt(i));
                        v.addElement(ses.sid + " " + ses.token + " " + ses.state);
                    }
                }
                v.addElement("end");
                replyAll(out, v);
            } else if (cmd.equals("log")) {
                Vector v = received();
                v.addElement("end");
                replyAll(out, v);
            } else {
                reply(out, "error: unknown command");
            }
        } catch (IOException e) {
            // requester went away
        }
    }

    private void reply(BufferedWriter out, String line) throws IOException {
        out.write(line);
        out.write("\n");
        out.flush();
    }

    private void replyAll(BufferedWriter out, Vector lines) throws IOException {
        for (int i = 0; i < lines.size(); i++) {
            out.write((String) lines.elementAt(i));
            out.write("\n");
        }
        out.flush();
    }

    /** connect back to utauthd, attach, and serve the command channel */
    private void attach(InetAddress peer, int cbPort, String cookie) {
        Socket cs;
        try {
            cs = new Socket(peer, cbPort);
        } catch (IOException e) {
            System.err.println("utsessiond: cannot connect to " + peer
                               + ":" + cbPort + ": " + e);
            return;
        }
        if (!addSocket(cs)) {
            return;
        }
        Channel ch = null;
        try {
            BufferedReader in = new BufferedReader(
                new InputStreamReader(cs.getInputStream(), ENCODING));
            BufferedWriter out = new BufferedWriter(
                new OutputStreamWriter(cs.getOutputStream(), ENCODING));
            ch = new Channel(cs, out);
            synchronized (channels) {
                channels.addElement(ch);
            }
            String attachLine = "attach " + cs.getLocalAddress().getHostAddress()
                + ":" + getPort() + " " + cookie;
            synchronized (out) {
                out.write(attachLine);
                out.write("\n");
                out.flush();
            }
            System.out.println("utsessiond: attached to " + peer.getHostAddress()
                               + ":" + cbPort);
            String line;
            while ((line = in.readLine()) != null) {
                String answer = null;
                if (!deviceManager) {
                    answer = command(line);
                }
                record(line);
                if (answer != null) {
                    synchronized (out) {
                        out.write(answer);
                        out.write("\n");
                        out.flush();
                    }
                }
            }
        } catch (IOException e) {
            // channel closed
        } finally {
            if (ch != null) {
                synchronized (channels) {
                    channels.removeElement(ch);
                }
            }
            closeSocket(cs);
            if (!stopped) {
                System.out.println("utsessiond: detached from "
                                   + peer.getHostAddress() + ":" + cbPort);
            }
        }
    }

    /** log a received line and keep it */
    private void record(String line) {
        System.out.println("utsessiond: received: " + line);
        System.out.flush();
        synchronized (receivedLines) {
            receivedLines.addElement(line);
            receivedLines.notifyAll();
        }
    }

    /** carry out one session manager command; returns the reply */
    private synchronized String command(String line) {
        StringTokenizer st = new StringTokenizer(line, " \t");
        String cmd = st.hasMoreTokens() ? st.nextToken() : "";
        if (!cmd.equals("create") && !cmd.equals("permit")
                && !cmd.equals("revoke") && !cmd.equals("destroy")) {
            return "ERR/unknown " + line;
        }
        if (!st.hasMoreTokens()) {
            return "ERR/" + cmd + " missing argument";
        }
        String arg = st.nextToken();
        if (cmd.equals("create")) {
            String sid = (String) sidByToken.get(arg);
            boolean isNew = (sid == null);
            if (isNew) {
                sid = (++counter) + ":" + secret();
            }
            try {
                writeTokenFile(arg, sid);
            } catch (IOException e) {
                return "ERR/create " + e.getMessage();
            }
            if (isNew) {
                sessions.put(sid, new Session(sid, arg));
                sidByToken.put(arg, sid);
                sessionOrder.addElement(sid);
            }
            return "OK/create " + sid;
        }
        Session ses = (Session) sessions.get(arg);
        if (ses == null) {
            return "ERR/" + cmd + " unknown session " + arg;
        }
        if (cmd.equals("permit")) {
            ses.state = "permitted";
            ses.permitLine = line;
        } else if (cmd.equals("revoke")) {
            ses.state = "revoked";
        } else {
            sessions.remove(arg);
            sessionOrder.removeElement(arg);
            if (arg.equals(sidByToken.get(ses.token))) {
                sidByToken.remove(ses.token);
            }
            tokenFile(ses.token).delete();
        }
        return "OK/" + cmd + " " + arg;
    }

    private String secret() {
        byte[] b = new byte[8];
        random.nextBytes(b);
        StringBuffer sb = new StringBuffer(16);
        String hex = "0123456789abcdef";
        for (int i = 0; i < b.length; i++) {
            sb.append(hex.charAt((b[i] >> 4) & 0xf));
            sb.append(hex.charAt(b[i] & 0xf));
        }
        return sb.toString();
    }

    private File tokenFile(String token) {
        return new File(tokenDir, token.replace('.', File.separatorChar));
    }

    private void writeTokenFile(String token, String sid) throws IOException {
        File f = tokenFile(token);
        File parent = f.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        FileOutputStream fos = new FileOutputStream(f);
        try {
            fos.write((sid + "\n").getBytes(ENCODING));
        } finally {
            fos.close();
        }
    }
}
