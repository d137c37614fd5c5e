package JRPC;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.net.InetAddress;
import java.util.Vector;

// The server the tests call: procedure 1 adds one to an int, procedure 2
// upper-cases a string; other procedures are unknown. It keeps what it got.
class TestServer extends JRPCServer {

  static final int PROG = 0x20000200;

  Vector<String> calls = new Vector<String>();
  InetAddress sender;

  TestServer(boolean activateServices) {
    super(PROG, 1, activateServices);
  }

  public synchronized boolean DoCall(int proc, XDRStream in, XDRStream out) {
    try {
      sender = getSenderAddress();
      if (proc == 1) {
        int x = in.xdr_decode_int();
        calls.add("1:" + x);
        if (out != null) out.xdr_encode_int(x + 1);
        return true;
      }
      if (proc == 2) {
        String s = in.xdr_decode_string();
        calls.add("2:" + s);
        if (out != null) out.xdr_encode_string(s.toUpperCase());
        return true;
      }
    } catch (RPCError e) { }
    return false;
  }

  static InetAddress local() throws Exception {
    return InetAddress.getByName("127.0.0.1");
  }

  static XDRint xint(int v) {
    XDRint x = new XDRint();
    x.value = v;
    return x;
  }

  static XDRstring xstring(String v) {
    XDRstring s = new XDRstring();
    s.value = v;
    return s;
  }

  // The showing window with the given title, waited for up to 20 s.
  static Window window(String title) throws Exception {
    for (int i = 0; i < 200; i++) {
      for (Window w : Window.getWindows()) {
        String t = w instanceof Frame ? ((Frame) w).getTitle()
                 : w instanceof Dialog ? ((Dialog) w).getTitle() : null;
        if (title.equals(t) && w.isShowing()) return w;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no window " + title);
  }

  // The component of the given class, and with the given text for a button.
  static <T extends Component> T find(Container c, Class<T> type, String text) {
    for (Component child : c.getComponents()) {
      if (type.isInstance(child) && (text == null || text.equals(((javax.swing.AbstractButton) child).getText())))
        return type.cast(child);
      if (child instanceof Container) {
        T found = find((Container) child, type, text);
        if (found != null) return found;
      }
    }
    return null;
  }
}
