/*
 * Stand-in for auth.admin.Admin, the data store client of utauthd.
 * Not the real product class: this one is backed by a plain text file
 * named by the system property "auth.admin.file".
 *
 * File format, one record per line, words separated by white space,
 * '#' comments and blank lines ignored:
 *
 *   crypto <tokenId> key=value key=value ...
 *   generation <service> <number>
 *   group <service> <gid> <primaryIdx> <terminalId> <terminalId> ...
 *   user <id> <status> <createTime> <lastTime> <lastDesktopId>
 *
 * The file is re-read when its modification time or size changes
 * (checked on each call). Malformed lines are skipped with a message
 * on System.err. Users recorded by userEvent are kept in memory only
 * and overlay the users of the file.
 */
package auth.admin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * File backed data store client.
 */
public class Admin {

    /** system property naming the data file */
    public static final String FILE_PROPERTY = "auth.admin.file";

    private static Admin admin = null;

    private File file;
    private long lastModified = -1;
    private long lastLength = -1;

    private Hashtable crypto = new Hashtable();        // tokenId -> String[]
    private Hashtable generations = new Hashtable();   // service -> Integer
    private Vector groups = new Vector();              // UTDtuGroup
    private Hashtable fileUsers = new Hashtable();     // id -> User
    private Hashtable eventUsers = new Hashtable();    // id -> User

    private Admin(File file) {
        this.file = file;
    }

    /**
     * Get the data store client.
     * @return the singleton, or null when "auth.admin.file" is unset or
     *         names no readable file
     */
    public static synchronized Admin getAdmin() {
        String name = System.getProperty(FILE_PROPERTY);
        if (name == null || name.length() == 0) {
            return null;
        }
        File f = new File(name);
        if (!f.isFile() || !f.canRead()) {
            return null;
        }
        if (admin == null || !admin.file.getPath().equals(f.getPath())) {
            admin = new Admin(f);
        }
        return admin;
    }

    /**
     * Get the crypto entry of a token.
     * @param tokenId the token id
     * @return the words of the entry as "key=value" strings, or null
     */
    public synchronized String[] getCryptoEntByTokenID(String tokenId) {
        refresh();
        if (tokenId == null) {
            return null;
        }
        String[] entry = (String[]) crypto.get(tokenId);
        if (entry == null) {
            return null;
        }
        String[] r = new String[entry.length];
        System.arraycopy(entry, 0, r, 0, entry.length);
        return r;
    }

    /**
     * Check a generation number.
     * @param service the service name
     * @param gen the generation number
     * @return true when gen is the current generation of the service
     */
    public synchronized boolean isGenerationValid(String service, int gen) {
        refresh();
        if (service == null) {
            return false;
        }
        Integer current = (Integer) generations.get(service);
        return current != null && current.intValue() == gen;
    }

    /**
     * Get terminal groups of a service.
     * @param gid the group id, or null for all groups
     * @param service the service name
     * @return the groups, never null
     */
    public synchronized UTDtuGroup[] getDtuGrpByDtuGID(String gid,
                                                      String service) {
        refresh();
        Vector v = new Vector();
        for (int i = 0; i < groups.size(); i++) {
            UTDtuGroup g = (UTDtuGroup) groups.elementAt(i);
            if (!g.service.equals(service)) {
                continue;
            }
            if (gid != null && !g.gid.equals(gid)) {
                continue;
            }
            v.addElement(g);
        }
        UTDtuGroup[] r = new UTDtuGroup[v.size()];
        v.copyInto(r);
        return r;
    }

    /**
     * Get the status of all known users.
     * @return copies of the user records, sorted by id
     */
    public synchronized User[] getUstatus() {
        refresh();
        Hashtable all = new Hashtable();
        Enumeration e = fileUsers.elements();
        while (e.hasMoreElements()) {
            User u = (User) e.nextElement();
            all.put(u.id, u.copy());
        }
        e = eventUsers.elements();
        while (e.hasMoreElements()) {
            User u = (User) e.nextElement();
            all.put(u.id, u.copy());
        }
        User[] r = new User[all.size()];
        int i = 0;
        e = all.elements();
        while (e.hasMoreElements()) {
            r[i++] = (User) e.nextElement();
        }
        Arrays.sort(r, new Comparator() {
            public int compare(Object a, Object b) {
                return ((User) a).id.compareTo(((User) b).id);
            }
        });
        return r;
    }

    /**
     * Record a user event (in memory only).
     * @param user the user (token) id
     * @param terminal the terminal id
     * @param unused not used
     * @param unused2 not used
     * @param event "insert", "remove" or anything else
     * @param time the time of the event
     */
    public synchronized void userEvent(String user, String terminal,
                                       String unused, int unused2,
                                       String event, long time) {
        refresh();
        if (user == null) {
            return;
        }
        User u = (User) eventUsers.get(user);
        if (u == null) {
            User f = (User) fileUsers.get(user);
            if (f != null) {
                u = f.copy();
            } else {
                u = new User(user, 0, time, time, terminal);
            }
            eventUsers.put(user, u);
        }
        if ("insert".equals(event)) {
            u.status = 1;
        } else if ("remove".equals(event)) {
            u.status = 2;
        }
        u.lastTime = time;
        u.lastDesktopId = terminal;
    }

    /**
     * Re-read the file if its modification time or size changed.
     * On a read error the previous contents are kept.
     */
    private void refresh() {
        long mod = file.lastModified();
        long len = file.length();
        if (mod == lastModified && len == lastLength) {
            return;
        }
        Hashtable newCrypto = new Hashtable();
        Hashtable newGenerations = new Hashtable();
        Vector newGroups = new Vector();
        Hashtable newUsers = new Hashtable();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), "8859_1"));
            String line;
            int lineNo = 0;
            while ((line = in.readLine()) != null) {
                lineNo++;
                parseLine(line, lineNo, newCrypto, newGenerations,
                          newGroups, newUsers);
            }
        } catch (IOException e) {
            System.err.println("Admin: cannot read " + file + ": " + e);
            return;
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException e) {}
            }
        }
        crypto = newCrypto;
        generations = newGenerations;
        groups = newGroups;
        fileUsers = newUsers;
        lastModified = mod;
        lastLength = len;
    }

    /**
     * Parse one line of the file into the given tables.
     */
    private void parseLine(String line, int lineNo, Hashtable newCrypto,
                           Hashtable newGenerations, Vector newGroups,
                           Hashtable newUsers) {
        int hash = line.indexOf('#');
        if (hash >= 0) {
            line = line.substring(0, hash);
        }
        StringTokenizer st = new StringTokenizer(line, " \t\r\f");
        int n = st.countTokens();
        if (n == 0) {
            return;
        }
        String[] w = new String[n];
        for (int i = 0; i < n; i++) {
            w[i] = st.nextToken();
        }
        String kind = w[0];
        try {
            if (kind.equals("crypto")) {
                if (n < 2) {
                    malformed(lineNo, line, "missing token id");
                    return;
                }
                String[] entry = new String[n - 2];
                for (int i = 2; i < n; i++) {
                    int eq = w[i].indexOf('=');
                    if (eq <= 0 || eq == w[i].length() - 1) {
                        malformed(lineNo, line, "not key=value: " + w[i]);
                        return;
                    }
                    entry[i - 2] = w[i];
                }
                newCrypto.put(w[1], entry);
            } else if (kind.equals("generation")) {
                if (n != 3) {
                    malformed(lineNo, line, "expected 2 words");
                    return;
                }
                newGenerations.put(w[1], Integer.valueOf(w[2]));
            } else if (kind.equals("group")) {
                if (n < 5) {
                    malformed(lineNo, line, "no terminals");
                    return;
                }
                int primaryIdx = Integer.parseInt(w[3]);
                String[] ids = new String[n - 4];
                System.arraycopy(w, 4, ids, 0, ids.length);
                if (primaryIdx < 0 || primaryIdx >= ids.length) {
                    malformed(lineNo, line, "primary index out of range");
                    return;
                }
                newGroups.addElement(new UTDtuGroup(w[1], w[2], primaryIdx,
                                                    ids));
            } else if (kind.equals("user")) {
                if (n != 6) {
                    malformed(lineNo, line, "expected 5 words");
                    return;
                }
                newUsers.put(w[1], new User(w[1], Integer.parseInt(w[2]),
                                            Long.parseLong(w[3]),
                                            Long.parseLong(w[4]), w[5]));
            } else {
                malformed(lineNo, line, "unknown record " + kind);
            }
        } catch (NumberFormatException e) {
            malformed(lineNo, line, "bad number: " + e.getMessage());
        }
    }

    private void malformed(int lineNo, String line, String why) {
        System.err.println("Admin: " + file + ":" + lineNo
                           + ": skipping malformed line (" + why + "): "
                           + line.trim());
    }
}
