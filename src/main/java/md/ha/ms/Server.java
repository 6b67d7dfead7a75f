/*
 * Server side of a master/slave election. Each server adds an ephemeral sequential "slave" child
 * under the root path. The server whose child has the lowest numeric suffix creates an ephemeral
 * "master" node that carries the serialized masterProp. The constructor makes sure the root
 * exists, and init then registers this server and starts an election if no master node is present.
 * Every server watches the master node. A deletion starts a new election on a separate
 * ElectionThread, and a creation ends any election still in progress. isActive reports whether
 * this instance won.
 */
package md.ha.ms;

import java.security.InvalidParameterException;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import md.ha.utils.HACommon;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * @describe   实现master－slave集群配置的server端
 */
public class Server implements Watcher {
    /**
     * Name of this server's own slave node without its path, for example slave0000000003. It is
     * compared against getChildren results.
     */
    protected String myid=null;
    protected boolean isMaster=false;
    /**
     * Published as the master node's data. Clients read it back as Properties.
     */
    protected Properties masterProp=new Properties();
    protected ZooKeeper zookeeper;
    protected String rootPath;


    /**
     * Creates the root as a persistent node if it is missing. NodeExistsException means another
     * server created it at the same moment, and it is ignored.
     */
    public Server(ZooKeeper zoo, String rootPath) throws Exception {
        if(zoo==null || rootPath==null || rootPath.length()==0) {
            throw new InvalidParameterException("Error: a valid zooKeeper object and path should be specified.");
        }

        zookeeper=zoo;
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
                // This constructor opened the session itself, so any other failure closes it
                // before rethrowing.
                zookeeper.close();
                throw ex;
            }
        }
    }


    /**
     * 初始化Server节点，每个Server节点都有两个工作：<br/>
     * 1）启动时，需要在zookeeper service创建自己的节点；<br/>
     * 2) 检测master是否存在，如果不存在则启动选主流程
     */
    protected void init() throws Exception {
        // EPHEMERAL_SEQUENTIAL appends an increasing counter to the name and removes the node when
        // this session ends. That lets the next server in line take over.
        this.myid=zookeeper.create(rootPath + "/slave", null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL);
        // getChildren returns bare names, so the path prefix is stripped to allow comparison in
        // electMaster.
        this.myid=this.myid.substring(this.myid.lastIndexOf('/')+1);
        // The watch is set before the result is checked, so a master created or deleted later
        // still notifies this server.
        Stat stat=zookeeper.exists(rootPath+"/master", this);
        if(stat==null) {
            electMaster();
        }
    }

    public boolean isActive() {
        return this.isMaster;
    }

    public void close() {
        if(zookeeper!=null) {
            try {
                zookeeper.close();
            }catch(Exception ex) {

            }
        }
    }

    /**
     * Runs electMaster on its own thread. Watch callbacks arrive on ZooKeeper's event thread, and
     * electMaster sleeps and makes blocking calls.
     */
    public static class ElectionThread extends Thread {
        private Server server;
        public ElectionThread(Server server) {
            this.server=server;
        }

        @Override
        public void run() {
            if(server!=null) {
                try {
                    server.electMaster();
                }catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * 0 means idle, 1 means electing, 2 means a master exists, either because this server won or
     * because a NodeCreated event arrived. It is volatile because process writes it from the event
     * thread while electMaster loops.
     */
    private volatile int electionStatus=0;
    private int maxElectionRetry=5;
    private int retryInterval=250;
    /**
     * Each round lists the children and picks the lowest queue number. If that child is this
     * server's own node, the server becomes master; otherwise it sleeps and tries again. Example:
     * for children master, slave0000000002 and slave0000000005, the name master parses to -1 and
     * is skipped, so slave0000000002 wins.
     */
    private synchronized void electMaster() throws Exception {
        electionStatus=1;
        int failure=0;
        while(electionStatus==1 && failure<maxElectionRetry) {
            List<String> childs=zookeeper.getChildren(rootPath, false);
            // An empty list cannot occur once init has created this server's own slave node, so it
            // is reported as an inconsistent state.
            if(childs==null || childs.size()==0) {
                throw new Exception("Error: unknown state of ha system. No children found at zookeeper path '" + rootPath + "'");
            }
            long lowestNum=Long.MAX_VALUE;
            String idWithLowestNum=null;
            for(String id:childs) {
                long queueNum=Server.getQueueNum(id);
                // A value of -1 marks a name that does not follow the slave pattern, such as the
                // master node itself, and such names are ignored.
                if(queueNum>=0 && queueNum<lowestNum) {
                    lowestNum=queueNum;
                    idWithLowestNum=id;
                }
            }
            if(idWithLowestNum==null) {
                throw new Exception("Error: unknown state of ha system when election.");
            }
            if(idWithLowestNum.equals(myid)) {
                // The hook runs before isMaster is set and before the master node exists, so
                // clients cannot see this server as master until the hook returns.
                beforeElected();
                isMaster=true;
                electionStatus=2;
                // Creating the node fires NodeCreated on every watching server, which ends their
                // waiting loops.
                zookeeper.create(rootPath + "/master", HACommon.serilizeProp(this.masterProp), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
            } else {
                Thread.sleep(retryInterval);
            }
            ++failure;
        }
        // The election fails only if all rounds ran without a master appearing. A NodeCreated
        // event that arrives during the sleep of the last round counts as success.
        if(maxElectionRetry==failure && electionStatus!=2) {
            throw new Exception("Error: election process failed.");
        } else {
            electionStatus=0;
        }
    }

    /**
     * Override point for work that must finish before this server is announced as master. The
     * default does nothing.
     */
    public void beforeElected() {

    }

    public void process(WatchedEvent event) {
        try {
            // Watches fire once, so the watch is set again before the event is handled.
            zookeeper.exists(rootPath+"/master", this);
        } catch(KeeperException | InterruptedException ex) {
            ex.printStackTrace();
        }
        if(event.getType()==Event.EventType.NodeCreated) {
            // A NodeCreated event while idle changes nothing; it only ends an election in
            // progress.
            if(electionStatus==1) {
                electionStatus=2;
            }
        } else if(event.getType()==Event.EventType.NodeDeleted){
            try {
                // Each deletion event starts a new thread, and they queue on the synchronized
                // electMaster.
                ElectionThread electer=new ElectionThread(this);
                electer.start();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Matches "slave", then an optional run of word characters ending in a letter, then digits at
     * the end of the name. For "slave0000000007", group 2 is "0000000007". Because find is used,
     * only the end of the name is anchored.
     */
    private static Pattern slaveNamePattern=Pattern.compile("slave(\\w*[a-zA-Z])?(\\d+)$");

    /**
     *根据slave名称后面的数生成队列优先级，数字越低则优先级越高<br/>
     *
     * @param slaveName   slave的名称，比如slave001（其中001为序列号）
     * @return 序列号
     */
    public static long getQueueNum(String slaveName) {
        // Stays -1 when the name does not match, or when the digits are too long for a long and
        // parsing throws NumberFormatException. For example, "slave0000000007" yields 7.
        long num = -1;
        Matcher match = slaveNamePattern.matcher(slaveName);
        if (match.find()) {
            try {
                num = Long.valueOf(match.group(2));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return num;
    }

    public static void main(String[] argv) throws Exception {
        Server server = new Server("localhost", 2181, "/dfs");
        server.init();
        synchronized (server) {
            // wait releases the server's monitor, so the election thread can still enter the
            // synchronized electMaster while main stays blocked and the process stays alive.
            server.wait();
        }
    }

}
