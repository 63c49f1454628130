/*
 * Exercises JSystemQuery from the outside in two ways. Some tests press Run on a started applet
 * and read its HTML pane. Others call the inner Task's doInBackground directly. In both, the
 * profiler is replaced by cat of a temp file, so each case controls the indented "key: value" text
 * that gets parsed, and search.xml is given as a file URL. Both arrive through the JVM-wide
 * jsystemquery.profiler and jsystemquery.search properties, so every test that produces a report
 * sets both first.
 */
package eldalin;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JProgressBar;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/** Runs under a display (xvfb-run), since a JApplet can't be made without one. */
public class JSystemQueryTest {

    /**
     * Depth-first search in component order, returning the first match at any depth, or null when
     * nothing matches.
     */
    private static <T extends Component> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String write(String text) throws Exception {
        // The temp file is removed when the JVM exits, and the returned path string is what
        // profiler commands and search URLs are built from.
        Path p = Files.createTempFile("jsq", ".txt");
        p.toFile().deleteOnExit();
        Files.writeString(p, text);
        return p.toString();
    }

    private static JSystemQuery started() {
        // Follows the same init-then-start order as AppletFrame, called from the test thread.
        JSystemQuery applet = new JSystemQuery();
        applet.init();
        applet.start();
        return applet;
    }

    /** Presses Run as a user would and waits until the button is enabled again. */
    private static JEditorPane run(JSystemQuery applet) throws Exception {
        JButton button = find(applet.getContentPane(), JButton.class);
        // doClick runs on the event thread, as a real press would.
        EventQueue.invokeAndWait(button::doClick);
        // Polls every 100 ms, up to 300 times (30 s), for the background run to finish and
        // re-enable the button.
        for (int i = 0; i < 300 && !button.isEnabled(); i++) Thread.sleep(100);
        // This empty task lets events already queued on the event thread run before the pane's
        // text is read.
        EventQueue.invokeAndWait(() -> { });
        assertTrue("Run is enabled again", button.isEnabled());
        return find(applet.getContentPane(), JEditorPane.class);
    }

    /** A profiler command that prints the given text. */
    private static String cat(String text) throws Exception {
        return "cat " + write(text);
    }

    /** The report of the applet's own background task, for a profiler command and a search.xml body. */
    private static String report(String command, String search) throws Exception {
        // Each call sets both properties, so values left behind by an earlier test never leak into
        // this report.
        System.setProperty("jsystemquery.profiler", command);
        System.setProperty("jsystemquery.search", Path.of(write("<root>" + search + "</root>")).toUri().toString());
        // Calls doInBackground on the test thread, so the raw report string is returned without
        // the button, progress bar or pane.
        return new JSystemQuery().new Task().doInBackground();
    }

    private static String cell(String label, String value) {
        // Matches the markup the report uses for one labelled value, so tests can look for a whole
        // cell rather than loose text.
        return "<th align='left'>" + label + "</th><td align='left'>" + value + "</td>";
    }

    @Test
    public void initShowsRunButtonHiddenProgressBarAndHtmlPane() {
        JSystemQuery applet = started();
        JButton button = find(applet.getContentPane(), JButton.class);
        assertEquals("Run", button.getText());
        assertTrue(button.isEnabled());
        assertFalse(find(applet.getContentPane(), JProgressBar.class).isVisible());
        assertEquals("text/html", find(applet.getContentPane(), JEditorPane.class).getContentType());
    }

    @Test
    public void runShowsReportOfProfilerOutput() throws Exception {
        // profiler.txt and search.xml come from the test classpath resources.
        System.setProperty("jsystemquery.profiler", "cat " + getClass().getResource("/profiler.txt").getPath());
        System.setProperty("jsystemquery.search", getClass().getResource("/search.xml").toString());
        String text = run(started()).getText();
        for (String s : new String[] { "Test Model 7", "Test CPU @ 3.0GHz", "16.0 GB", "1234-abcd", "Test OS 1.2",
                "Kernel Version: Testkernel 5.4", "testhost", "tester", "12800.0", "/mnt/data", "4.0 GB", "1.5 GB",
                "File System: xfs" })
            assertTrue(s + " in " + text, text.contains(s));
        // Requires a cell holding just "/" somewhere after the Mount Points heading.
        assertTrue(text, text.matches("(?s).*Mount Points.*/\\s*<.*"));
    }

    @Test
    public void makeXmlNestsByIndentation() throws Exception {
        // Indentation sets nesting. B and E sit under A, C and D under B, and F under E. G is
        // shallower than B but deeper than A, so it is A's child, and Q and R nest under G. H at
        // column 0 returns to the top level.
        String out = report(cat("A:\n    B:\n      C: c1\n      D: d1\n    E:\n      F: f1\n  G: g1\n      Q: q1\n"
                + "    R: r1\nH: h1\n"),
                "<A><B><C val='1' label='C'/><D val='1' label='D'/></B><E><F val='1' label='F'/></E>"
                + "<G val='1' label='G'><Q val='1' label='Q'/><R val='1' label='R'/></G></A><H val='1' label='H'/>");
        for (String s : new String[] { "C", "D", "F", "G", "Q", "R", "H" })
            assertTrue(s + " in " + out, out.contains(cell(s, s.toLowerCase() + "1")));
    }

    @Test
    public void makeXmlNamesKeysEscapesValuesAndSkipsShortLines() throws Exception {
        // The blank line and the bare "x" line give no element. "Serial Number (system)" is
        // expected as Serial_Number, "Name.With/Chars" as Name_With_Chars, and "64-bit" as a4-bit.
        // The HTML in Tag's value must come out escaped.
        String out = report(cat("\nK:\n    x\n      L: l1\nSerial Number (system): s1\n64-bit: yes\nName.With/Chars: n1\n"
                + "Tag: <b>&</b>\n"),
                "<K><L val='1' label='L'/></K><Serial_Number val='1' label='S'/><a4-bit val='1' label='B'/>"
                + "<Name_With_Chars val='1' label='N'/><Tag val='1' label='T'/>");
        assertTrue(out, out.contains(cell("L", "l1")));
        assertTrue(out, out.contains(cell("S", "s1")));
        assertTrue(out, out.contains(cell("B", "yes")));
        assertTrue(out, out.contains(cell("N", "n1")));
        assertTrue(out, out.contains(cell("T", "&lt;b&gt;&amp;&lt;/b&gt;")));
    }

    @Test
    public void getxpathFollowsNameMultiSingleAndSkip() throws Exception {
        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(Path.of(write(
                "<root><g skip='1'><V><a name='1'><S/></a><b name='1' multi='1'><S/></b><c name='1' single='1'><S/></c>"
                + "</V></g></root>")).toFile());
        JSystemQuery q = new JSystemQuery();
        // skip='1' keeps g out of the path. The element with only name gets index [1], while multi
        // or single turns it into *.
        assertEquals("/root/V/*[1]/S", q.getxpath(d.getElementsByTagName("S").item(0)));
        assertEquals("/root/V/*/S", q.getxpath(d.getElementsByTagName("S").item(1)));
        assertEquals("/root/V/*/S", q.getxpath(d.getElementsByTagName("S").item(2)));
    }

    @Test
    public void addSumsSizesInMegabytes() throws Exception {
        // Sizes are summed in MB with 1024 steps: 1.5 GB = 1536, 0.5 TB = 524288 and 100 MB = 100,
        // giving 525924.0. The sum shows both as a spanning heading and as a labelled cell.
        String out = report(cat("V:\n    one:\n      Size: 1.5 GB\n    two:\n      Size: 0.5 TB\n    three:\n      Size: 100 MB\n"),
                "<V><v name='1' multi='1'><Size val='1' add='1'/><Size val='1' add='1' label='Total'/></v></V>");
        assertTrue(out, out.contains("<th colspan='2'>525924.0</th>"));
        assertTrue(out, out.contains(cell("Total", "525924.0")));
    }

    @Test
    public void multiFillsOneRowFromSeveralEntries() throws Exception {
        // Fields with the same rid share one row, so M values then Free values from both entries
        // fill the Mounts row. line='1' shows the whole "Free: 1 GB" line. With no rid, a field
        // gets its own row, and a new rid without a row label gives a row with no heading.
        String out = report(cat("V:\n    one:\n      M: /\n      Free: 1 GB\n    two:\n      M: /data\n      Free: 2 GB\n"),
                "<V table='t' head='1' label='Vols'><v name='1' multi='1'><M val='1' multi='1' table='t' rid='r' row='Mounts'/>"
                + "<Free val='1' multi='1' table='t' rid='r'/><Free val='1' multi='1' line='1' table='t' rid='l' row='Lines'/>"
                + "<M val='1' multi='1' table='t' row='No rid'/><Free val='1' multi='1' table='t' rid='new'/></v></V>");
        assertTrue(out, out.contains("<tr><th align='left'>Mounts</th><td align='left'>/</td><td align='left'>/data</td>"
                + "<td align='left'>1 GB</td><td align='left'>2 GB</td></tr>"));
        assertTrue(out, out.contains("<tr><th align='left'>Lines</th><td align='left'>Free: 1 GB</td>"
                + "<td align='left'>Free: 2 GB</td></tr>"));
        assertTrue(out, out.contains("<tr><th align='left'>No rid</th><td align='left'>/</td><td align='left'>/data</td></tr>"));
        assertTrue(out, out.contains("<tr><td align='left'>1 GB</td><td align='left'>2 GB</td></tr>"));
    }

    @Test
    public void lineOnSingleEntryShowsWholeLine() throws Exception {
        String out = report(cat("S:\n      Kernel Version: Linux 6.1\n"),
                "<S><Kernel_Version val='1' label='K' line='1'/><Kernel_Version val='1' label='V'/></S>");
        assertTrue(out, out.contains(cell("K", "Kernel Version: Linux 6.1")));
        assertTrue(out, out.contains(cell("V", "Linux 6.1")));
    }

    @Test
    public void unreadableSearchXmlShowsErrorAndRunCanBePressedAgain() throws Exception {
        System.setProperty("jsystemquery.profiler", "cat " + getClass().getResource("/profiler.txt").getPath());
        // A missing search.xml must be reported in the pane, and run() then also checks that the
        // button is enabled again.
        System.setProperty("jsystemquery.search", "file:/nonexistent/search.xml");
        JSystemQuery applet = started();
        assertTrue(run(applet).getText().contains("java.io.FileNotFoundException"));
        assertFalse(find(applet.getContentPane(), JProgressBar.class).isVisible());
    }

    @Test
    public void missingProfilerShowsError() throws Exception {
        // A profiler command that cannot run makes the report exactly "Error".
        assertEquals("Error", report("/nonexistent/system_profiler", "<S><X val='1' label='X'/></S>"));
    }
}
