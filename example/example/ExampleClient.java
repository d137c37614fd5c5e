// Example client of ExampleServer, over TCP or UDP, or over HTTP through
// the gateway (stubs/gateway/RpcGateway), which reaches the server over TCP.
// Start: java -cp target/classes:target/test-classes example.ExampleClient tcp|udp A B TEXT
//        java -cp target/classes:target/test-classes example.ExampleClient http GATEWAY_URL A B TEXT
package example;

import java.net.InetAddress;

import JRPC.ClientHTTP;
import JRPC.JRPCClient;
import JRPC.XDRint;
import JRPC.XDRstring;

public class ExampleClient {

  public static void main(String[] args) throws Exception {
    int i = 1;
    JRPCClient client;
    if (args[0].equals("http"))
      client = new JRPCClient(new ClientHTTP("localhost", args[i++], "localhost",
                                             ExampleServer.PROG, ExampleServer.VERS, true));
    else
      client = new JRPCClient(InetAddress.getByName(null), ExampleServer.PROG,
                              ExampleServer.VERS, args[0].equals("tcp"));

    ExampleServer.Pair p = new ExampleServer.Pair();
    p.a = Integer.parseInt(args[i++]);
    p.b = Integer.parseInt(args[i++]);
    XDRint sum = new XDRint();
    client.Call(1, p, sum);
    System.out.println(p.a + " + " + p.b + " = " + sum.value);

    XDRstring text = new XDRstring();
    text.value = args[i];
    XDRstring upper = new XDRstring();
    client.Call(2, text, upper);
    System.out.println(text.value + " -> " + upper.value);
    client.CloseClient();
  }
}
