/*
 * Deletes every direct child of the /dfs znode in ZooKeeper and prints each path before it is
 * removed. The session is then closed. Any exception, including a missing node or a child that has
 * children of its own, ends the run with a stack trace.
 */
import java.util.List;

import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

public class HArchMain {

    public static void main(String[] argv) {

        try {
            ZooKeeper zk = new ZooKeeper("zk01.cluster.example", 2181, null );
            // Children are deleted only when /dfs exists, because exists returns null for a missing
            // node.
            Stat stat = zk.exists( "/dfs", false );
            if (stat != null) {
                List<String> children = zk.getChildren("/dfs", false);
                for (String child: children) {
                    System.out.println("删除节点：" + "/dfs/" + child);
                    // A version of -1 deletes the node whatever its current version is.
                    zk.delete("/dfs/" + child, -1);
                }
            }
            zk.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}
