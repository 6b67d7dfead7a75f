/*
 * Checks, against an in-process ZooKeeper, that running HArchMain with no arguments empties /dfs,
 * prints one line per removed child and nothing on standard error, and prints nothing at all once
 * /dfs itself is gone. The run helper swaps System.out and System.err for UTF-8 buffers around the
 * call and restores them in finally, so a main that throws still leaves the real streams in place
 * for later tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import md.ha.ZooKeeperTestServer;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.junit.ClassRule;
import org.junit.Test;

public class HArchMainTest {

    @ClassRule
    public static ZooKeeperTestServer zooKeeper=new ZooKeeperTestServer();

    /**
     * Runs the tool and returns what it printed: standard output, then standard error.
     */
    private static String[] run() throws Exception {
        PrintStream out=System.out, err=System.err;
        ByteArrayOutputStream outBytes=new ByteArrayOutputStream(), errBytes=new ByteArrayOutputStream();
        // The true flag autoflushes on println, and UTF-8 is used both to write and to read the
        // buffers back, so the non-ASCII prefix in the output compares correctly.
        System.setOut(new PrintStream(outBytes, true, "UTF-8"));
        System.setErr(new PrintStream(errBytes, true, "UTF-8"));
        try {
            HArchMain.main(new String[0]);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new String[] {outBytes.toString("UTF-8"), errBytes.toString("UTF-8")};
    }

    @Test
    public void deletesAndNamesEachNodeUnderDfs() throws Exception {
        ZooKeeper zoo=ZooKeeperTestServer.connect();
        try {
            zoo.create("/dfs", null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            zoo.create("/dfs/a", null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            zoo.create("/dfs/b", null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            String[] printed=run();
            assertEquals("", printed[1]);
            assertTrue(printed[0].contains("删除节点：/dfs/a"));
            assertTrue(printed[0].contains("删除节点：/dfs/b"));
            // Exactly two lines, one per child and none for /dfs itself; trim drops the final
            // newline before splitting.
            assertEquals(2, printed[0].trim().split("\n").length);
            assertTrue(zoo.getChildren("/dfs", false).isEmpty());

            // Version -1 deletes regardless of version; with no root left, both streams must stay
            // empty, so a missing /dfs is not reported.
            zoo.delete("/dfs", -1);
            assertEquals("", String.join("", run()));
        } finally {
            zoo.close();
        }
    }
}
