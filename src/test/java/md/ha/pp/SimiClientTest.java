/*
 * Covers SimiClient without ZooKeeper: Add registers connections, lossConnection takes one out of
 * getConnection's picks, run puts lost ones back, and close closes every connection that
 * implements Closeable.
 */
package md.ha.pp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.Closeable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class SimiClientTest {

    private static Set<Object> picks(SimiClient client) {
        Set<Object> seen=new HashSet<Object>();
        for(int i=0; i<100; i++) {
            seen.add(client.getConnection());
        }
        return seen;
    }

    @Test
    public void lostConnectionIsSkippedUntilRunRestoresIt() throws Exception {
        SimiClient client=new SimiClient();
        try {
            // An empty pool returns null instead of throwing.
            assertNull(client.getConnection());
            client.Add("a");
            client.Add("b");
            client.lossConnection("a");
            // A second loss report for a connection already lost is accepted and counted.
            client.lossConnection("a");
            assertEquals(new HashSet<Object>(Arrays.asList("b")), picks(client));
            client.run();
            assertEquals(new HashSet<Object>(Arrays.asList("a", "b")), picks(client));
            // Reported twice, it came back once: one more loss removes it.
            client.lossConnection("a");
            assertEquals(new HashSet<Object>(Arrays.asList("b")), picks(client));
        } finally {
            client.close();
        }
    }

    @Test
    public void closeClosesCloseableConnections() throws Exception {
        final boolean[] closed={false};
        SimiClient client=new SimiClient();
        // A plain string has no close method; close must pass over it and still reach the
        // Closeable added after it.
        client.Add("plain");
        client.Add(new Closeable() {
            public void close() {
                closed[0]=true;
            }
        });
        client.close();
        assertTrue(closed[0]);
    }
}
