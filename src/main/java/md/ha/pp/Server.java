/*
 * Server side of peer mode, with no election. The constructor makes sure the root path exists as a
 * persistent node. init then publishes this server as an ephemeral sequential "master" child whose
 * data is the serialized masterProp, and the peer-mode client builds one connection per such
 * child. The child disappears when this server's session ends.
 */
package md.ha.pp;

import java.security.InvalidParameterException;
import java.util.Properties;

import md.ha.utils.HACommon;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 *  对等模式的server端实现，对等模式是指集群里面的所有server节点无主次之分，地位是相同的，client端会和每个selva节点建立连接
 */
public class Server {
    /**
     * Only the String-based constructor sets "ip" here; the ZooKeeper-based constructor leaves it
     * empty.
     */
    protected Properties masterProp=new Properties();
    protected ZooKeeper zookeeper;
    protected String rootPath;

    /**
     * The session is supplied by the caller, but close() will still close it.
     */
    public Server(ZooKeeper zoo, String rootPath) throws Exception {
        if(zoo==null || rootPath==null || rootPath.length()==0) {
            throw new InvalidParameterException("Error: a valid zooKeeper object and path should be specified.");
        }

        this.zookeeper=zoo;
        this.rootPath=rootPath;

        try {
            Stat stat=zookeeper.exists(this.rootPath, false);
            if(stat==null) {
                zookeeper.create(this.rootPath, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            }
        } catch(KeeperException.NodeExistsException ex) {
            // Another server created the root after the exists check.
        }
    }

    public Server(String zooHosts, int sessionTimeout, String rootPath) throws Exception {
        // Set before validation, so it has no effect on whether the constructor throws.
        this.masterProp.setProperty("ip", "localhost");
        if(zooHosts==null || zooHosts.length()==0 || rootPath==null || rootPath.length()==0) {
            throw new InvalidParameterException("Error: a valid zooKeeper object and path should be specified.");
        } else {
            zookeeper=new ZooKeeper(zooHosts, sessionTimeout, null);
            this.rootPath=rootPath;
            try {
                Stat stat=zookeeper.exists(rootPath, false);
                if(stat==null) {
                    zookeeper.create(this.rootPath, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                }
            } catch(KeeperException.NodeExistsException ex) {
                // Another server created the root after the exists check.
            } catch(Exception ex) {
                // This constructor opened the session itself, so any failure other than a
                // concurrent root creation closes it before rethrowing.
                zookeeper.close();
                throw ex;
            }
        }
    }

    /**
     * 初始化Server节点：在zookeeper service创建自己的节点
     */
    protected void init() throws Exception {
        // Each call adds another node, for example master0000000000 and then master0000000001.
        // Each node gives clients one more connection.
        zookeeper.create(this.rootPath+"/master", HACommon.serilizeProp(this.masterProp), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL);
    }

    public void close() {
        if(zookeeper!=null) {
            try {
                zookeeper.close();
            } catch(Exception ex) {

            }
        }
    }

    public static void main(String[] argv) throws Exception {
        Server server = new Server("localhost", 2181, "/dfs");
        server.init();
        synchronized (server) {
            // wait keeps the process, and with it the session and its ephemeral node, alive.
            server.wait();
        }
    }
}
