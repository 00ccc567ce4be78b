/*
 * Drives the real panel end to end. Each test starts the GridStandIn SOAP server on a free port
 * with the sample data and launches Main with the sample user's arguments aimed at it. It then
 * clicks buttons and selects list rows, reaching the panel's private fields by reflection and
 * answering any dialogs. Finally it checks the lists, status box, log text, saved files and the
 * server's in-memory tables. Clicks run on the event thread while the test thread answers the
 * modal dialogs they open. The server's tables are static but are cleared and reloaded by each
 * start, so a test that changes them does not affect the next.
 */
package GriF;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.axis.transport.http.SimpleAxisServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import gridstub.GridStandIn;

/** Each job of the panel, started as the README starts it, against the grid stand-in on the shipped sample. */
public class YattecMngParamTest {

    /**
     * The whole log text expected once the server rejects the credentials; its trimmed form is
     * also what the name label shows after a restart in that state.
     */
    private static final String MITM = "\nMITM. You have been logged.";
    /**
     * Queue of the sample subjobs checked here: each jList2 row ends with " at: " and its queue,
     * and a re-sent subjob keeps the queue of the one it replaces.
     */
    private static final String Q1 = "ce01.grid.local:2119/jobmanager-pbs-long";
    /**
     * Gives each test fresh folders for saved results and logs, removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SimpleAxisServer server;
    private YattecMngParam panel;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, read back in start(pwd); the data path is
        // relative, so the tests must run from the folder that holds stubs/.
        server = GridStandIn.start(0, new File("stubs/grid.txt"));
        start("s3cret");
    }

    @After
    public void stop() throws Exception {
        // Disposing, rather than closing, the windows avoids the frame's EXIT_ON_CLOSE, which
        // would end the test JVM; it also drops any dialog a failed test left open.
        SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
        server.stop();
    }

    /** Closes the open window and starts the program with the sample user's values and that password. */
    private void start(String pwd) throws Exception {
        // Both the endpoint and the loginhost argument get this same host:port, so sign-in and
        // every service call reach the one local server.
        String host = "localhost:" + server.getServerSocket().getLocalPort();
        SwingUtilities.invokeAndWait(() -> {
            // Drops any earlier frame first, so the search for a showing window below finds only
            // the new one.
            Arrays.stream(Window.getWindows()).forEach(Window::dispose);
            Main.main(new String[] {".tar.gz", "K-7f3a91", host, "ghopper", pwd, host});
        });
        // This block runs only after the invokeLater that Main.main posted, because the event
        // queue is first in, first out, so the new frame already exists here.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing()) {
                    // Main put the panel in as the only component of the frame's content pane.
                    panel = (YattecMngParam) ((JFrame) w).getContentPane().getComponent(0);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private <T> T the(String name) throws Exception {
        Field field = YattecMngParam.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(panel);
    }

    private String text(String name) throws Exception {
        // The explicit type argument is needed because a bare call would infer Object and have no
        // getText.
        return this.<JTextComponent>the(name).getText();
    }

    private boolean enabled(String button) throws Exception {
        return this.<JButton>the(button).isEnabled();
    }

    private List<String> rows(String list) throws Exception {
        JList<String> l = the(list);
        List<String> rows = new ArrayList<String>();
        // Copies the model's rows in display order, reading them from the test thread.
        for (int i = 0; i < l.getModel().getSize(); i++) {
            rows.add(l.getModel().getElementAt(i));
        }
        return rows;
    }

    private void select(String list, int index) throws Exception {
        JList<String> l = the(list);
        // invokeAndWait returns only after setSelectedIndex has fired the selection listeners, so
        // the panel's reaction to the selection, such as loading subjobs, has run before the test
        // checks anything.
        SwingUtilities.invokeAndWait(() -> l.setSelectedIndex(index));
    }

    /** Presses the button, answering the dialogs it opens in turn: a File a file chooser, an Integer a JOptionPane, whose messages it returns. */
    private List<Object> press(String button, Object... answers) throws Exception {
        JButton b = the(button);
        CountDownLatch done = new CountDownLatch(1);
        // invokeLater, not invokeAndWait, because the click may block in a modal dialog that only
        // this thread can answer; the latch records when doClick has returned.
        SwingUtilities.invokeLater(() -> {
            b.doClick();
            done.countDown();
        });
        List<Object> messages = new ArrayList<Object>();
        // Answers are used in order, one per dialog: each waits for the next showing dialog, which
        // the previous answer has already hidden.
        for (Object answer : answers) {
            JDialog dialog = openDialog();
            SwingUtilities.invokeAndWait(() -> {
                if (answer instanceof File) {
                    JFileChooser chooser = find(dialog, JFileChooser.class);
                    chooser.setSelectedFile((File) answer);
                    // Approving hides the chooser's dialog and gives the panel the chosen file.
                    chooser.approveSelection();
                } else {
                    JOptionPane pane = find(dialog, JOptionPane.class);
                    messages.add(pane.getMessage());
                    // Setting the value closes the option pane's dialog and returns that value as
                    // the user's choice, for example YES_OPTION for a confirmation.
                    pane.setValue(answer);
                }
            });
        }
        // Too few answers leave a dialog open, so the click never returns and this fails after 30
        // seconds; too many make openDialog fail instead.
        assertTrue(button + " did not finish", done.await(30, TimeUnit.SECONDS));
        return messages;
    }

    private static JDialog openDialog() throws InterruptedException {
        // Polls every 50 ms, 200 times, so it waits about 10 seconds for any showing JDialog; it
        // takes the first one found, so only one dialog may be open at a time.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog opened");
    }

    private static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            // Depth-first search of the component tree: a matching child is returned at once,
            // otherwise its own children are searched; null means no match anywhere.
            T found = type.isInstance(child) ? type.cast(child) : child instanceof Container ? find((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String retrieved(String uri) {
        // Field 4 of a server subjob row is its retrieved flag, N, Y or E; an unknown uri gives a
        // null row and a NullPointerException here.
        return GridStandIn.subjob("ghopper", uri)[4];
    }

    private static byte[] sample(String uri) throws Exception {
        // The expected bytes are the sample result files, named by uri, that the server itself
        // sends.
        return Files.readAllBytes(new File("stubs/results", uri).toPath());
    }

    @Test
    public void startSignsTheUserIn() throws Exception {
        // No button is pressed first: the label is filled while the panel starts, from the name
        // the server's welcome returns.
        assertEquals("Grace Hopper", this.<javax.swing.JLabel>the("lblName1").getText());
    }

    @Test
    public void refreshListsTheGridJobs() throws Exception {
        press("btnRefresh");
        // Each row is the job's date, " -> " and its url, expected in this order.
        assertEquals(Arrays.asList("2026-12-01 09:15:42 -> https://lb.grid.local:9000/pes-scan-h2o",
                "2026-12-10 17:40:03 -> https://lb.grid.local:9000/dyn-li-hf",
                "2026-12-14 18:02:10 -> https://lb.grid.local:9000/rates-oh-h2"), rows("jList1"));
        assertTrue(text("logPane").endsWith("\nGrid Jobs List updated."));
    }

    @Test
    public void openingAGridJobListsItsSubjobs() throws Exception {
        press("btnRefresh");
        // Selecting a grid job loads its description and its subjobs and logs how many are in each
        // state; the first sample job has ten.
        select("jList1", 0);
        assertEquals("Potential energy surface scan of H2O, 10 geometries", text("jTextArea1"));
        assertEquals(10, rows("jList2").size());
        // Subjob rows read url [position/total] at: queue.
        assertEquals("https://lb.grid.local:9000/pes-01 [1/10] at: " + Q1, rows("jList2").get(0));
        assertTrue(text("logPane").endsWith("\nSummary: The Total Number of Subjobs is 10 of which Submitted: 1, Waiting: 1, Ready: 1,"
                + " Scheduled: 1, Running: 1, Done: 3, Failed: 1 and RE-SENT: 1."));
    }

    @Test
    public void subjobStateShowsInTheStatusBox() throws Exception {
        press("btnRefresh");
        select("jList1", 0);
        // Each row holds a subjob index, the expected status text and background, and whether
        // btnResult2 and btnRerun are enabled: only Done allows a result, only FAILED or Submitted
        // allow a re-send, and a retrieved or re-sent subjob allows neither.
        Object[][] expected = {{0, "Done", Color.GREEN, true, false}, {2, "FAILED", Color.RED, false, true},
            {5, "Submitted", Color.YELLOW, false, true}, {1, "RETRIEVED", Color.WHITE, false, false}, {4, "RE-SENT", Color.WHITE, false, false}};
        for (Object[] row : expected) {
            select("jList2", (Integer) row[0]);
            JTextComponent status = the("txtStatus");
            // Comparing whole rows puts the index of the failing subjob in the failure message.
            assertArrayEquals(row, new Object[] {row[0], status.getText(), status.getBackground(), enabled("btnResult2"), enabled("btnRerun")});
        }
    }

    @Test
    public void deleteRemovesTheGridJobAndItsSubjobs() throws Exception {
        press("btnRefresh");
        select("jList1", 1);
        // YES_OPTION answers the confirmation; the checks cover both the list and the server,
        // whose subjobs of that job are removed as well.
        press("btnDelete", JOptionPane.YES_OPTION);
        assertEquals(2, rows("jList1").size());
        assertFalse(rows("jList1").toString().contains("dyn-li-hf"));
        assertEquals(2, GridStandIn.jobs.size());
        assertEquals(null, GridStandIn.subjob("ghopper", "dyn-01.tar.gz"));
        assertTrue(text("logPane").endsWith("\nThe selected Grid Job and all its Subjobs successfully deleted."));
    }

    @Test
    public void getAllSavesEachNewResultUnderItsUri() throws Exception {
        File dir = tmp.newFolder();
        press("btnRefresh");
        select("jList1", 0);
        // Yes to the confirmation, then the folder in the chooser; exactly two files arrive, each
        // named by its uri, and the server marks both as retrieved.
        press("btnResult", JOptionPane.YES_OPTION, dir);
        assertArrayEquals(sample("pes-01.tar.gz"), Files.readAllBytes(new File(dir, "pes-01.tar.gz").toPath()));
        assertArrayEquals(sample("pes-04.tar.gz"), Files.readAllBytes(new File(dir, "pes-04.tar.gz").toPath()));
        assertEquals(2, dir.list().length);
        assertEquals("Y", retrieved("pes-01.tar.gz"));
        assertEquals("Y", retrieved("pes-04.tar.gz"));
        assertTrue(text("logPane").contains("All the file results for the Grid job: https://lb.grid.local:9000/pes-scan-h2o have been saved in " + dir.getPath()));
    }

    @Test
    public void getItSavesTheSubjobsResult() throws Exception {
        File out = new File(tmp.getRoot(), "h2o.tar.gz");
        press("btnRefresh");
        select("jList1", 0);
        select("jList2", 3);
        // Here the chooser gets a whole file path, not a folder, and the log names only its file
        // name.
        press("btnResult2", JOptionPane.YES_OPTION, out);
        assertArrayEquals(sample("pes-04.tar.gz"), Files.readAllBytes(out.toPath()));
        assertEquals("Y", retrieved("pes-04.tar.gz"));
        assertTrue(text("logPane").contains("The results for the Subjob https://lb.grid.local:9000/pes-04 have been saved in h2o.tar.gz."));
    }

    @Test
    public void resultsThatCannotBeWrittenAreReported() throws Exception {
        File dir = tmp.newFolder();
        // A folder at the path of a result file makes writing that file fail.
        new File(dir, "pes-01.tar.gz").mkdir();
        press("btnRefresh");
        select("jList1", 0);
        select("jList2", 3);
        // The output chosen is a folder, so the single save fails; the server has already marked
        // pes-04 as retrieved, because Result.get does so before sending.
        press("btnResult2", JOptionPane.YES_OPTION, tmp.newFolder("h2o.tar.gz"));
        assertTrue(text("logPane").endsWith("\n\nThe results for the Subjob https://lb.grid.local:9000/pes-04 could not be saved in h2o.tar.gz.\n"));
        press("btnRefresh");
        select("jList1", 0);
        // With pes-04 retrieved, Get All fetches only pes-01, whose path in dir is the folder made
        // above, so the save is reported as partly failed.
        press("btnResult", JOptionPane.YES_OPTION, dir);
        assertTrue(text("logPane").endsWith("\n\nSome of the file results for the Grid job: https://lb.grid.local:9000/pes-scan-h2o could not be saved in " + dir.getPath() + ".\n"));
    }

    @Test
    public void reSendReschedulesTheSubjob() throws Exception {
        press("btnRefresh");
        select("jList1", 0);
        select("jList2", 2);
        press("btnRerun", JOptionPane.YES_OPTION);
        // The server appends the new subjob row last: same father "1" and queue, Submitted and not
        // retrieved.
        String[] again = GridStandIn.subjobs.get(GridStandIn.subjobs.size() - 1);
        assertEquals(Arrays.asList("1", "Submitted", "N", Q1), Arrays.asList(again[0], again[3], again[4], again[5]));
        assertTrue(text("logPane").endsWith("\nThe selected Subjob has been re-scheduled on: " + Q1 + " as: " + again[1]));
        // Moving to another job and back reloads the subjobs: the old one now shows RE-SENT, since
        // the server flagged it E, and the new one is the eleventh row, numbered 11/11.
        select("jList1", 1);
        select("jList1", 0);
        select("jList2", 2);
        assertEquals("RE-SENT", text("txtStatus"));
        assertEquals(again[1] + " [11/11] at: " + Q1, rows("jList2").get(10));
    }

    /** Presses the button on the first grid job, Refresh, and returns the subjobs of the new grid job that it made. */
    private List<String[]> resendAll(String button, String message) throws Exception {
        press("btnRefresh");
        select("jList1", 0);
        press(button, JOptionPane.YES_OPTION);
        assertTrue(text("logPane").contains(message));
        press("btnRefresh");
        // The new grid job is a fourth row dated today, and GridStandIn.jobs.get(3) is that job,
        // appended after the three sample ones; field 5 is its id.
        assertEquals(4, rows("jList1").size());
        assertTrue(rows("jList1").get(3).startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        List<String[]> subjobs = GridStandIn.subjobsOf(GridStandIn.jobs.get(3)[5]);
        for (String[] s : subjobs) {
            // Every moved subjob starts again as Submitted and not retrieved.
            assertEquals("Submitted N", s[3] + " " + s[4]);
        }
        return subjobs;
    }

    @Test
    public void allFailedResendsTheFailedSubjobsInANewGridJob() throws Exception {
        List<String[]> again = resendAll("btnRerun1", "\nAll the failed Subjobs have been re-scheduled by a new Grid Job");
        // Only the one FAILED subjob, pes-03, moves to the new job, on the same queue, and the old
        // row is flagged E.
        assertEquals(1, again.size());
        assertEquals(Q1, again.get(0)[5]);
        assertEquals("E", retrieved("pes-03.tar.gz"));
    }

    @Test
    public void allPendingResendsThePendingSubjobsInANewGridJob() throws Exception {
        List<String[]> again = resendAll("btnRerun2", "\nAll the pending (Submitted, Waiting, Ready, Scheduled and Running) Subjobs have been re-scheduled");
        // The summary counts one subjob each in Submitted, Waiting, Ready, Scheduled and Running,
        // so 1+1+1+1+1 = 5 move; the FAILED pes-03 is not pending and stays N.
        assertEquals(5, again.size());
        for (String uri : new String[] {"pes-06.tar.gz", "pes-07.tar.gz", "pes-08.tar.gz", "pes-09.tar.gz", "pes-10.tar.gz"}) {
            assertEquals("E", retrieved(uri));
        }
        assertEquals("N", retrieved("pes-03.tar.gz"));
    }

    @Test
    public void saveWritesTheInformation() throws Exception {
        File log = new File(tmp.getRoot(), "log.txt");
        press("btnRefresh");
        // The chooser is the only dialog here, so the file is the only answer.
        press("btnSave", log);
        // The file holds the log as it stood before the save, followed by a newline.
        assertEquals("\nGrid Jobs List updated.\n", new String(Files.readAllBytes(log.toPath())));
        assertTrue(text("logPane").endsWith("\nInformation has been saved in: log.txt\n"));
    }

    @Test
    public void clearEmptiesTheInformation() throws Exception {
        press("btnRefresh");
        press("btnClear");
        // Clear leaves an empty log, not even a newline.
        assertEquals("", text("logPane"));
    }

    @Test
    public void badCredentialsAreReportedAsMitm() throws Exception {
        press("btnRefresh");
        select("jList1", 0);
        // Changes the sample user's stored password on the server, so every later call, which
        // still sends the old password, fails the credential check.
        GridStandIn.users.get(0)[1] = "changed";
        press("btnDelete", JOptionPane.YES_OPTION);
        // The log is replaced by the MITM text, not appended to, and no job is deleted.
        assertEquals(MITM, text("logPane"));
        assertEquals(3, GridStandIn.jobs.size());
        press("btnRefresh");
        assertEquals(MITM, text("logPane"));
        // Starting again with the old password fails sign-in too, so the name label shows the
        // trimmed MITM text.
        start("s3cret");
        assertEquals(MITM.trim(), this.<javax.swing.JLabel>the("lblName1").getText());
    }

    @Test
    public void nothingToResendIsWarned() throws Exception {
        press("btnRefresh");
        select("jList1", 1);
        // The second sample job has neither FAILED nor pending unretrieved subjobs, so both
        // buttons only warn and no grid job is added.
        press("btnRerun1", JOptionPane.YES_OPTION);
        assertTrue(text("logPane").endsWith("\nWarning: No FAILED Subjobs are present."));
        press("btnRerun2", JOptionPane.YES_OPTION);
        assertTrue(text("logPane").endsWith("\nWarning: No PENDING Subjobs are present."));
        assertEquals(3, GridStandIn.jobs.size());
    }

    @Test
    public void getAllWithNoNewResultsSavesNothing() throws Exception {
        File dir = tmp.newFolder();
        press("btnRefresh");
        select("jList1", 1);
        // No subjob of this job is Done and unretrieved, so nothing is sent and the folder stays
        // empty.
        press("btnResult", JOptionPane.YES_OPTION, dir);
        assertTrue(text("logPane").endsWith("\nNo Subjobs belonging to the selected Grid job have yet produced any results or they have already been retrieved singly."));
        assertEquals(0, dir.list().length);
    }

    @Test
    public void resultFileNameWithoutTheExtensionIsRefused() throws Exception {
        File out = new File(tmp.getRoot(), "h2o.zip");
        press("btnRefresh");
        select("jList1", 0);
        select("jList2", 0);
        // Answers in order: yes to the confirmation, a file without the .tar.gz ending given to
        // Main as ext, then OK on the error; messages holds the two panes' texts.
        List<Object> messages = press("btnResult2", JOptionPane.YES_OPTION, out, JOptionPane.OK_OPTION);
        assertTrue(messages.get(1).toString().contains("you must choose a file name ending with .tar.gz"));
        assertFalse(out.exists());
        // The subjob stays N, which shows Result.get was never called, since it would have set Y.
        assertEquals("N", retrieved("pes-01.tar.gz"));
    }

    @Test
    public void missingGridJobsAndSubjobsAreExplained() throws Exception {
        press("btnRefresh");
        select("jList1", 2);
        // The third sample job has no subjobs yet, so selecting it explains that and leaves
        // btnResult disabled.
        assertTrue(text("logPane").endsWith("\nThe selected Grid Job has been recently submitted. For accessing its subjobs please try again later."));
        assertFalse(enabled("btnResult"));
        // Emptying the server's job table directly, without a restart, makes Refresh find no jobs.
        GridStandIn.jobs.clear();
        press("btnRefresh");
        assertTrue(text("logPane").endsWith("\nYou have no pending Grid Jobs."));
    }

    @Test
    public void networkFailureIsLogged() throws Exception {
        // With the server stopped, the call cannot connect, and the panel logs a network error
        // instead of throwing.
        server.stop();
        press("btnRefresh");
        assertTrue(text("logPane").endsWith("\nNetwork Error."));
    }
}
