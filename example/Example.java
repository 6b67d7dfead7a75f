import java.util.Properties;

import md.ha.pp.SimiClient;

/**
 * The README's example of the library classes that callers use. Run with one argument:
 * simi (no ZooKeeper needed), ms or pp (with the README's ZooKeeper server and servers running).
 */
public class Example {

    public static void main(String[] argv) throws Exception {
        if("simi".equals(argv[0])) {
            SimiClient pool=new SimiClient();
            pool.Add("connection A");
            pool.Add("connection B");
            System.out.println("picked: " + pool.getConnection());
            pool.lossConnection("connection A");
            System.out.println("A lost, picked: " + pool.getConnection() + ", " + pool.getConnection() + ", " + pool.getConnection());
            pool.run();
            System.out.print("A restored by run(), picked:");
            for(int i=0; i<6; i++) {
                System.out.print(" " + pool.getConnection());
            }
            System.out.println();
            pool.close();
        } else if("ms".equals(argv[0])) {
            // Each connection is built from the master's properties; a new master gives a new one.
            md.ha.ms.Client client=new md.ha.ms.Client("localhost", 2181, "/dfs/master") {
                // No initializer: the constructor already builds the first connection.
                int built;

                @Override
                public Object createConnection(Properties properties) {
                    return "connection #" + (++built) + " to master " + properties;
                }
            };
            for(int i=0; i<60; i++) {
                System.out.println("master connection: " + client.getConnection());
                Thread.sleep(1000);
            }
            client.close();
        } else if("pp".equals(argv[0])) {
            // One connection per live peer, named after the peer's ip.
            var client=new md.ha.pp.Client("localhost", 2181, "/dfs") {
                @Override
                public Object createConnection(Properties properties) {
                    return "connection to " + properties.getProperty("ip");
                }

                synchronized int livePeers() {
                    return conns.size();
                }
            };
            for(int i=0; i<60; i++) {
                System.out.println("live peers: " + client.livePeers() + ", picked: " + client.getConnection());
                Thread.sleep(1000);
            }
            client.close();
        }
    }
}
