/*
 * Tests replay mode on the file RecordTest saved. With no server running, a ClientTCP gets the
 * recorded answers. A TestServer whose StartTCP returns -1 is fed the recorded calls, while the
 * Start, Stop and Exit buttons of the Application Simulation window are driven on the Swing
 * thread. The last test runs main in a child JVM on a missing file and checks the fatal-error
 * dialog and the exit code.
 */
package JRPC;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

// Run with -DJRPC_Mode=replay on the file RecordTest saved (see pom.xml).
// Needs a display (xvfb-run).
class ReplayTest {

  @Test
  void clientGetsTheRecordedAnswersWithNoServer() throws Exception {
    // Nothing listens on port 1, so the answers have to come from the recorded file.
    ClientTCP c = new ClientTCP(TestServer.local(), TestServer.PROG, 1, 1);
    XDRint sum = new XDRint();
    // 41 and the three strings are exactly the calls RecordTest made, so each of them has a
    // recorded reply.
    c.Call(1, TestServer.xint(41), sum);
    assertEquals(42, sum.value);
    for (String s : new String[] {"abc", "xyz", RecordTest.LONG}) {
      XDRstring r = new XDRstring();
      c.Call(2, TestServer.xstring(s), r);
      assertEquals(s.toUpperCase(), r.value);
    }
  }

  static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
    // Polls up to 250 times at 100 ms, about 25 s, then asserts once more so that running out of
    // time fails the test.
    for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
      Thread.sleep(100);
    assertTrue(condition.getAsBoolean());
  }

  static void clickOK(String title) throws Exception {
    Window d = TestServer.window(title);
    SwingUtilities.invokeAndWait(() -> TestServer.find(d, JButton.class, "OK").doClick());
  }

  @Test
  void serverGetsTheRecordedCallsAndTheSimulationWindowWorks() throws Exception {
    TestServer s = new TestServer(false);
    // In replay StartTCP binds nothing and returns -1, and DoCall receives the recorded calls.
    assertEquals(-1, s.StartTCP(0));
    // The calls with 0 and 14 have arrived without any button being pressed.
    waitFor(() -> s.calls.contains("1:0") && s.calls.contains("1:14"));

    Window w = TestServer.window("Application Simulation");
    JButton start = TestServer.find(w, JButton.class, "Start");
    JButton stop = TestServer.find(w, JButton.class, "Stop");
    JButton exit = TestServer.find(w, JButton.class, "Exit");
    assertFalse(start.isEnabled());
    waitFor(start::isEnabled);  // after 15 s

    // Start feeds the calls from the 50th on; Stop interrupts it
    SwingUtilities.invokeAndWait(start::doClick);
    // 41 was sent after the fifty calls with 0 to 49, so seeing it shows that Start fed calls
    // beyond them.
    waitFor(() -> stop.isEnabled() && s.calls.contains("1:41"));
    SwingUtilities.invokeAndWait(stop::doClick);
    // Stopping shows a dialog with this title, which has to be dismissed before the button states
    // are checked.
    clickOK(IoUtilities.REDISPLAY_TITLE);
    assertTrue(start.isEnabled());
    assertFalse(stop.isEnabled());
    // The long string was the last call recorded, so Stop took effect before the end.
    assertFalse(s.calls.contains("2:" + RecordTest.LONG));

    // Starting again plays the rest through to the end, after which the same dialog appears.
    SwingUtilities.invokeAndWait(start::doClick);
    clickOK(IoUtilities.REDISPLAY_TITLE);
    assertTrue(s.calls.containsAll(Arrays.asList("2:abc", "2:xyz", "2:" + RecordTest.LONG)));

    // invokeLater, not invokeAndWait: Exit opens a confirm dialog, and waiting on the click would
    // block this thread until the dialog closed.
    SwingUtilities.invokeLater(exit::doClick);
    Window confirm = TestServer.window(IoUtilities.EXIT_APPLICATION_SIMULATION);
    // Answering No must keep the simulation running.
    SwingUtilities.invokeAndWait(() -> TestServer.find(confirm, JButton.class, "No").doClick());
    assertFalse(confirm.isShowing());

    // The private static simulator flag of the class named by startTool is read by reflection and
    // must still be true.
    java.lang.reflect.Field simulator = Class.forName(IoUtilities.startTool).getDeclaredField("simulator");
    simulator.setAccessible(true);
    assertTrue(simulator.getBoolean(null));
  }

  // Replays a missing file, reporting the dialog it shows and closing it.
  public static void main(String[] args) throws Exception {
    // Watches for the dialog from another thread, because getInstance does not return.
    new Thread(() -> {
      try {
        Window d = TestServer.window(" Fatal Error");
        JOptionPane pane = TestServer.find(d, JOptionPane.class, null);
        System.out.println("dialog: " + pane.getMessage());
        SwingUtilities.invokeLater(() -> TestServer.find(d, JButton.class, "OK").doClick());
      } catch (Exception e) { }
    }).start();
    // On a missing file this shows the fatal error dialog and ends the JVM, so the next line never
    // prints.
    IoUtilities.getInstance();
    System.out.println("not reached");
  }

  @Test
  void missingFileShowsFatalErrorAndExits() throws Exception {
    File missing = new File(System.getProperty("java.io.tmpdir"), "jrpc-missing.zip");
    missing.delete();
    // Runs main in a child JVM because the fatal path ends the process; stderr is merged into
    // stdout so that all output is checked.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), "-DJRPC_Mode=replay",
        "-DJRPC_SimulationFile=" + missing, "JRPC.ReplayTest").redirectErrorStream(true).start();
    StringBuilder out = new StringBuilder();
    BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
    for (String line; (line = r.readLine()) != null; ) out.append(line).append('\n');
    // The child must exit with 0, and its output must hold the dialog message printed by the
    // watcher thread.
    assertEquals(0, p.waitFor());
    assertTrue(out.toString().contains("dialog: " + missing + " does not exit."), out.toString());
    assertFalse(out.toString().contains("not reached"));
  }
}
