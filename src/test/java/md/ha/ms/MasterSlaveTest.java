/*
 * Exercises master/slave election against an in-process ZooKeeper: two NamedServer instances
 * register under /ms, and a plain Client on /ms/master reads the elected server's properties as
 * its connection. Closing the first server must hand mastership to the second and the client must
 * follow; both are polled through await because the handover arrives asynchronously. The other
 * tests cover Server.main registering under /dfs, argument checks on both constructors, and how
 * getQueueNum parses a node name.
 */
package md.ha.ms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import java.security.InvalidParameterException;
import java.util.Properties;

import md.ha.ZooKeeperTestServer;

import org.apache.zookeeper.ZooKeeper;
import org.junit.ClassRule;
import org.junit.Test;

public class MasterSlaveTest {

    /**
     * A caller's server: it advertises its name once elected.
     */
    static class NamedServer extends Server {
        private String name;

        NamedServer(String name) throws Exception {
            super(ZooKeeperTestServer.connect(), "/ms");
            this.name=name;
        }

        @Override
        public void beforeElected() {
            // The test reads this name back through the client, so whatever beforeElected puts in
            // the inherited masterProp ends up in what the master node carries.
            masterProp.setProperty("name", name);
        }
    }

    @ClassRule
    public static ZooKeeperTestServer zooKeeper=new ZooKeeperTestServer();

    private static String masterName(Client client) throws Exception {
        // Without a createConnection override, the connection is the master's Properties itself; a
        // null connection yields a null name.
        Properties prop=(Properties) client.getConnection();
        return prop==null ? null : prop.getProperty("name");
    }

    @Test
    public void secondServerTakesOverAndClientFollows() throws Exception {
        NamedServer first=new NamedServer("first");
        // The first server is initialised before the second exists, which is why it is expected to
        // be the active one.
        first.init();
        final NamedServer second=new NamedServer("second");
        second.init();
        final Client client=new Client(ZooKeeperTestServer.connect(), "/ms/master");
        try {
            assertTrue(first.isActive());
            assertFalse(second.isActive());
            assertEquals("first", masterName(client));

            first.close();
            // Mastership moves only after ZooKeeper notices the closed session, so both checks
            // poll for up to 10 s instead of asserting at once.
            assertTrue(ZooKeeperTestServer.await(() -> second.isActive()));
            assertTrue(ZooKeeperTestServer.await(() -> "second".equals(masterName(client))));
        } finally {
            client.close();
            second.close();
        }
    }

    @Test
    public void mainRegistersAndBecomesMaster() throws Exception {
        // Server.main runs on a daemon thread so that, if it does not return, it cannot keep the
        // JVM alive after the test ends.
        Thread main=new Thread(() -> {
            try {
                Server.main(new String[0]);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        });
        main.setDaemon(true);
        main.start();
        final ZooKeeper zoo=ZooKeeperTestServer.connect();
        try {
            assertTrue(ZooKeeperTestServer.await(() -> zoo.exists("/dfs/master", false)!=null));
            // /dfs must hold exactly two children, /dfs/master among them.
            assertEquals(2, zoo.getChildren("/dfs", false).size());
        } finally {
            zoo.close();
        }
    }

    @Test
    public void clientNeedsAnExistingMasterAndValidArguments() throws Exception {
        final ZooKeeper zoo=ZooKeeperTestServer.connect();
        try {
            // Constructing a client on a master path that does not exist throws, and the message
            // says so.
            Exception missing=assertThrows(Exception.class, () -> new Client(zoo, "/missing/master"));
            assertTrue(missing.getMessage().contains("does not exist"));
            // The cast picks the ZooKeeper overload; null handles, empty paths and an empty host
            // are all rejected with InvalidParameterException.
            assertThrows(InvalidParameterException.class, () -> new Client((ZooKeeper) null, "/ms/master"));
            assertThrows(InvalidParameterException.class, () -> new Client(zoo, ""));
            assertThrows(InvalidParameterException.class, () -> new Client("", 4000, "/ms/master"));
            assertThrows(InvalidParameterException.class, () -> new Server(zoo, null));
            assertThrows(InvalidParameterException.class, () -> new Server("localhost", 4000, ""));
        } finally {
            zoo.close();
        }
    }

    @Test
    public void queueNumberIsTheTrailingDigitRun() {
        // Only the trailing run of digits counts: 0000000003 gives 3 and ab12 gives 12; no
        // trailing digits, or a run too long to fit, gives -1.
        assertEquals(3, Server.getQueueNum("slave0000000003"));
        assertEquals(12, Server.getQueueNum("slaveab12"));
        assertEquals(-1, Server.getQueueNum("master"));
        assertEquals(-1, Server.getQueueNum("slave99999999999999999999"));
    }
}
