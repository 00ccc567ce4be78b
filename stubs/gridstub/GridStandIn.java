/*
 * Stand-in for the grid server's SOAP web services that the panel calls: Welcome, DB, ReRun, ReRunAll and
 * ReRunAllPending here, Result_en_sub and ResultParam in Result and ResultParam. It commands no grid: it
 * answers from the users, grid jobs and subjobs of a data file, kept in memory and changed as each call asks.
 * Start: GridStandIn port [data file, default stubs/grid.txt]; server-config.wsdd and the result files
 * (results/, named by the subjob's uri) lie beside the data file.
 */
package gridstub;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.apache.axis.configuration.FileProvider;
import org.apache.axis.transport.http.SimpleAxisServer;

public class GridStandIn {

    /** Rows {username, pwd, key, First.Last}. */
    public static final List<String[]> users = new ArrayList<String[]>();
    /** Rows {username, date, url, status, description, id}. */
    public static final List<String[]> jobs = new ArrayList<String[]>();
    /** Rows {father id, url, uri, status, retrieved (N, Y or E), queue}. */
    public static final List<String[]> subjobs = new ArrayList<String[]>();
    static File results;
    private static int serial = 0;

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/grid.txt"));
    }

    /** Loads the data file and serves the services on the port (0: a free one) until stop(). */
    public static SimpleAxisServer start(int port, File data) throws Exception {
        users.clear();
        jobs.clear();
        subjobs.clear();
        for (String line : Files.readAllLines(data.toPath())) {
            String[] f = line.split("\t");
            List<String[]> table = f[0].equals("user") ? users : f[0].equals("job") ? jobs : f[0].equals("sub") ? subjobs : null;
            if (table != null) {
                table.add(Arrays.copyOfRange(f, 1, f.length));
            }
        }
        results = new File(data.getAbsoluteFile().getParentFile(), "results");
        SimpleAxisServer server = new SimpleAxisServer();
        server.setMyConfig(new FileProvider(new File(results.getParentFile(), "server-config.wsdd").getPath()));
        server.setServerSocket(new ServerSocket(port));
        server.start();
        return server;
    }

    static boolean signedIn(String username, String pwd, String key) {
        return user(username, pwd, key) != null;
    }

    private static String[] user(String username, String pwd, String key) {
        for (String[] u : users) {
            if (u[0].equals(username) && u[1].equals(pwd) && u[2].equals(key)) {
                return u;
            }
        }
        return null;
    }

    /** The grid job of the user whose field (2: url, 5: id) is value, or null. */
    static String[] job(String username, int field, String value) {
        for (String[] j : jobs) {
            if (j[0].equals(username) && j[field].equals(value)) {
                return j;
            }
        }
        return null;
    }

    /** The subjobs of the grid job with that id, in their order. */
    public static List<String[]> subjobsOf(String id) {
        List<String[]> rows = new ArrayList<String[]>();
        for (String[] s : subjobs) {
            if (s[0].equals(id)) {
                rows.add(s);
            }
        }
        return rows;
    }

    /** The subjob with that uri in a grid job of the user, or null. */
    public static String[] subjob(String username, String uri) {
        for (String[] s : subjobs) {
            if (s[2].equals(uri) && job(username, 5, s[0]) != null) {
                return s;
            }
        }
        return null;
    }

    /** A new name for a re-sent job: the last part of an url (or a file name) gets a new prefix. */
    private static String renamed(String name) {
        int cut = name.lastIndexOf('/') + 1;
        return name.substring(0, cut) + "re" + (++serial) + "-" + name.substring(cut);
    }

    public String welcome(String key, String username, String pwd, String WSname) {
        String[] u = user(username, pwd, key);
        return u == null ? "NOT OK" : u[3];
    }

    public Vector<String[]> selectparam(String username, String pwd, String key, String WSname) {
        Vector<String[]> rows = new Vector<String[]>();
        for (String[] j : jobs) {
            if (j[0].equals(username)) {
                rows.add(Arrays.copyOfRange(j, 1, 6));
            }
        }
        return signedIn(username, pwd, key) ? rows : notOk();
    }

    public Vector<String[]> selectparamsubqueue(String username, String pwd, String key, String father, String WSname) {
        Vector<String[]> rows = new Vector<String[]>();
        if (job(username, 5, father) != null) {
            for (String[] s : subjobsOf(father)) {
                rows.add(Arrays.copyOfRange(s, 1, 6));
            }
        }
        return signedIn(username, pwd, key) ? rows : notOk();
    }

    /** The answer of a list call on bad credentials. */
    private static Vector<String[]> notOk() {
        Vector<String[]> rows = new Vector<String[]>();
        rows.add(new String[] {"NOTOK", "", "", "", ""});
        return rows;
    }

    public String delete(String username, String pwd, String key, String url_job, String WSname) {
        if (!signedIn(username, pwd, key)) {
            return "NOT OK";
        }
        String[] job = job(username, 2, url_job);
        if (job == null) {
            return "NOT FOUND";
        }
        subjobs.removeAll(subjobsOf(job[5]));
        jobs.remove(job);
        return "OK";
    }

    public String rerun(String username, String pwd, String key, String myuri, String WSname) {
        if (!signedIn(username, pwd, key)) {
            return "NOT OK";
        }
        String[] s = subjob(username, myuri);
        if (s == null) {
            return "NOT FOUND";
        }
        s[4] = "E";
        String[] again = {s[0], renamed(s[1]), renamed(s[2]), "Submitted", "N", s[5]};
        subjobs.add(again);
        return again[1] + " " + again[5];
    }

    public String rerunall(String username, String date, String pwd, String key, String myuri, String WSname) {
        return resend(username, date, pwd, key, myuri, Arrays.asList("FAILED"), "NOT FAILEDJOBS");
    }

    public String rerunallpending(String username, String date, String pwd, String key, String myuri, String WSname) {
        return resend(username, date, pwd, key, myuri, Arrays.asList("Submitted", "Waiting", "Ready", "Scheduled", "Running"), "NOT PENDINGJOBS");
    }

    /** Moves the not yet retrieved subjobs in those states of the grid job of myuri into a new grid job dated date (yyyyMMddHHmmss). */
    private static String resend(String username, String date, String pwd, String key, String myuri, List<String> states, String none) {
        if (!signedIn(username, pwd, key)) {
            return "NOT OK";
        }
        String[] sub = subjob(username, myuri);
        if (sub == null) {
            return none;
        }
        List<String[]> chosen = new ArrayList<String[]>();
        for (String[] s : subjobsOf(sub[0])) {
            if (s[4].equals("N") && states.contains(s[3])) {
                chosen.add(s);
            }
        }
        if (chosen.isEmpty()) {
            return none;
        }
        String[] job = job(username, 5, sub[0]);
        String when = date.replaceFirst("(....)(..)(..)(..)(..)(..)", "$1-$2-$3 $4:$5:$6");
        String[] again = {username, when, renamed(job[2]), "Submitted", job[4], renamed(job[5])};
        jobs.add(again);
        for (String[] s : chosen) {
            s[4] = "E";
            subjobs.add(new String[] {again[5], renamed(s[1]), renamed(s[2]), "Submitted", "N", s[5]});
        }
        return again[2];
    }
}
