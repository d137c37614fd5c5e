/*
 * Tests record mode. A TestServer serves real TCP calls while each call and reply is kept, and the
 * Save button of the Record Simulation Data window writes them to the JRPC_SimulationFile path as
 * a gzipped serialized Hashtable. The first test checks the keys and event list of that file,
 * which ReplayTest reads later. The second test launches main twice in append mode in child JVMs,
 * each run adding one call to the default file in a chosen temp folder.
 */
package JRPC;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

// Run with -DJRPC_Mode=record (see pom.xml); ReplayTest replays the file
// it saves. Needs a display (xvfb-run).
class RecordTest {

  /**
   * ReplayTest sends the same long string and must get it back upper-cased.
   */
  static final String LONG = new String(new char[20000]).replace('\0', 'q');

  // What Save wrote to the file.
  static Hashtable<?, ?> saved(File file) throws Exception {
    // The file is read back as one gzip stream that holds a single serialized Hashtable.
    ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(file)));
    Hashtable<?, ?> saved = (Hashtable<?, ?>) in.readObject();
    in.close();
    return saved;
  }

  @Test
  void tcpCallsAreKeptAndSaveWritesTheFile() throws Exception {
    File file = new File(System.getProperty("JRPC_SimulationFile"));
    // Deleted first, so that isFile below proves this run's Save wrote the file.
    file.delete();
    TestServer server = new TestServer(false);
    ClientTCP c = new ClientTCP(TestServer.local(), TestServer.PROG, 1, server.StartTCP(0));
    for (int i = 0; i < 50; i++)
      c.Call(1, TestServer.xint(i), new XDRint());
    c.Call(1, TestServer.xint(41), new XDRint());
    for (String s : new String[] {"abc", "xyz", LONG})
      c.Call(2, TestServer.xstring(s), new XDRstring());

    Window w = TestServer.window("Record Simulation Data");
    SwingUtilities.invokeAndWait(() -> TestServer.find(w, JButton.class, "Save").doClick());
    assertTrue(file.isFile());

    Hashtable<?, ?> saved = saved(file);
    // Procedure 1 calls are found under the key 1, and procedure 2 calls under 2 followed by their
    // string.
    assertTrue(saved.keySet().containsAll(java.util.Arrays.asList("1", "2abc", "2xyz", "2" + LONG)));
    // 54 events: 50 + 1 calls to procedure 1 plus 3 calls to procedure 2.
    assertEquals(54, ((Vector<?>) saved.get(IoUtilities.EVENT_LIST)).size());
    c.close();
    server.ssock.close();
  }

  // Run with -DJRPC_Mode=append: one TCP call adding to args[0], then Save.
  public static void main(String[] args) throws Exception {
    TestServer server = new TestServer(false);
    new ClientTCP(TestServer.local(), TestServer.PROG, 1, server.StartTCP(0))
        .Call(1, TestServer.xint(Integer.parseInt(args[0])), new XDRint());
    Window w = TestServer.window("Record Simulation Data");
    SwingUtilities.invokeAndWait(() -> TestServer.find(w, JButton.class, "Save").doClick());
    System.exit(0);
  }

  @Test
  void appendStartsTheDefaultFileInTheTempFolderThenAddsToIt() throws Exception {
    File dir = new File(new File(System.getProperty("JRPC_SimulationFile")).getParentFile(), "append");
    dir.mkdirs();
    // The default file name built from user.name, expected inside java.io.tmpdir, which each child
    // sets to dir.
    File file = new File(dir, System.getProperty("user.name") + "_jrpcData.zip");
    file.delete();
    for (int i = 1; i <= 2; i++) {
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
          "-cp", System.getProperty("java.class.path"), "-DJRPC_Mode=append",
          "-Djava.io.tmpdir=" + dir.getPath(), "JRPC.RecordTest", "" + i).inheritIO().start();
      boolean ended = p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS);
      // Kills a child that hung; ended is then false and the assertion fails.
      p.destroyForcibly();
      assertTrue(ended && file.isFile(), "run " + i);
    }
    // Two runs with one call each: the second run added to the file instead of replacing it, which
    // gives two events.
    assertEquals(2, ((Vector<?>) saved(file).get(IoUtilities.EVENT_LIST)).size());
  }
}
