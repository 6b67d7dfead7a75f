/*
 * Checks the peer-to-peer client against an in-process ZooKeeper: each Server registers under /pp
 * with a name in masterProp, and NameClient turns each live peer's properties into that name. The
 * set of connections picked over many calls therefore shows which peers the client currently
 * holds. After one server closes, the client must drop it once the change reaches it, and building
 * a client over a missing root must throw.
 */
package md.ha.pp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import md.ha.ZooKeeperTestServer;

import org.apache.zookeeper.ZooKeeper;
import org.junit.ClassRule;
import org.junit.Test;

public class PeerToPeerTest {

    /**
     * A caller's client: the connection to a peer is the name it advertises.
     */
    static class NameClient extends Client {
        NameClient(ZooKeeper zoo, String rootPath) throws Exception {
            super(zoo, rootPath);
        }

        @Override
        public Object createConnection(Properties properties) {
            return properties.getProperty("name");
        }
    }

    @ClassRule
    public static ZooKeeperTestServer zooKeeper=new ZooKeeperTestServer();

    private static Server server(String name) throws Exception {
        Server server=new Server(ZooKeeperTestServer.connect(), "/pp");
        // The name is set before init so it is part of the properties the server publishes when it
        // registers.
        server.masterProp.setProperty("name", name);
        server.init();
        return server;
    }

    /**
     * Distinct values only, so the result shows which peers were reached, not how often each was
     * chosen.
     */
    private static Set<Object> picks(Client client) throws Exception {
        Set<Object> seen=new HashSet<Object>();
        for(int i=0; i<100; i++) {
            seen.add(client.getConnection());
        }
        return seen;
    }

    @Test
    public void clientPicksAmongLivePeersAndReloadsWhenOneGoes() throws Exception {
        Server first=server("first");
        Server second=server("second");
        final Client client=new NameClient(ZooKeeperTestServer.connect(), "/pp");
        try {
            assertEquals(new HashSet<Object>(Arrays.asList("first", "second")), picks(client));
            first.close();
            // The client reloads only after ZooKeeper reports the closed session, so this polls
            // until just one peer is picked.
            assertTrue(ZooKeeperTestServer.await(() -> picks(client).size()==1));
            assertEquals(new HashSet<Object>(Arrays.asList("second")), picks(client));
        } finally {
            client.close();
            second.close();
        }
    }

    @Test
    public void clientNeedsAnExistingRoot() throws Exception {
        final ZooKeeper zoo=ZooKeeperTestServer.connect();
        try {
            assertThrows(Exception.class, () -> new NameClient(zoo, "/missing"));
        } finally {
            zoo.close();
        }
    }
}
