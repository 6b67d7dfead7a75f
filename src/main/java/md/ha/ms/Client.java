/*
 * Client side of a master/slave cluster. It waits for the master znode at the given path, reads
 * that node's data as Properties through HACommon.loadProp, and turns them into a connection
 * object with createConnection. Subclasses override createConnection; the base version returns the
 * Properties themselves. The client registers itself as the watcher of the master path. When the
 * node is deleted it closes and drops the connection. When the node is created it reloads the data
 * and builds a new connection. After each event it sets the watch again. The conn field is read
 * and replaced only while holding this object's monitor.
 */
package md.ha.ms;

import java.io.Closeable;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Properties;

import md.ha.utils.HACommon;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * master/slave模式的集群client端实现
 */
public class Client implements Watcher, Closeable {
    protected ZooKeeper zookeeper;
    protected String masterPath;
    /**
     * Null while no master is known. It is replaced only under the object lock, so getConnection
     * sees either the old connection or the new one.
     */
    protected Object conn=null;

    /**
     * Uses a session supplied by the caller. close() will still close that session.
     */
    public Client(ZooKeeper zoo, String masterPath) throws Exception {
        if(zoo==null || masterPath==null || masterPath.length()==0) {
            throw new InvalidParameterException("Error: a valid zooKeeper object and path should be specified.");
        }
        zookeeper=zoo;
        this.masterPath=masterPath;

        // This check sets no watch. A missing path fails here at once instead of going through the
        // retry loop in init.
        Stat stat=zookeeper.exists(this.masterPath, false);
        if(stat==null) {
            throw new Exception("Error: root path '" + this.masterPath + "' does not exist.");
        } else {
            init();
        }
    }

    /**
     * This constructor opens its own session, so any failure during setup closes it before the
     * exception is rethrown.
     */
    public Client(String zooHosts, int sessionTimeout, String masterPath) throws Exception {
        if(zooHosts==null || zooHosts.length()==0 || masterPath==null || masterPath.length()==0) {
            throw new InvalidParameterException("Error: a valid zooKeeper object and path should be specified.");
        } else {
            // There is no default watcher, so only watches registered with this object will
            // deliver events.
            zookeeper=new ZooKeeper(zooHosts, sessionTimeout, null);
            this.masterPath=masterPath;
            try {
                Stat stat=zookeeper.exists(masterPath, false);
                if(stat==null) {
                    throw new Exception("Error: root path '" + this.masterPath + "' does not exist.");
                } else {
                    init();
                }
            } catch(Exception ex) {
                zookeeper.close();
                throw ex;
            }
        }
    }

    /**
     * 0 means not started, 1 means waiting for the master node, 2 means the node was found.
     */
    private int connectionStatus=0;
    private int maxElectionRetry=5;
    private int retryInterval=250;
    /**
     * Polls the master path up to maxElectionRetry times and sleeps retryInterval ms after each
     * miss, so with 5 and 250 it waits at most about 1250 ms. Each exists call also registers this
     * object as the watcher.
     */
    private void init() throws Exception {
        int retries=0;
        connectionStatus=1;
        while(retries<maxElectionRetry && connectionStatus==1) {
            Stat stat=zookeeper.exists(masterPath, this);
            if(stat==null) {
                Thread.sleep(retryInterval);
            } else {
                connectionStatus=2;
            }
            ++retries;
        }
        // This throws only if every attempt missed. A node found on the fifth attempt sets the
        // status to 2, so no exception is thrown.
        if(retries==maxElectionRetry && connectionStatus!=2) {
            throw new Exception("Error: path '" + masterPath + "' does not exist.");
        }
        // The data is read without a watch, because the exists call above already watches the
        // path.
        Properties properties= HACommon.loadProp(zookeeper.getData(masterPath, false, null));
        synchronized(this) {
            conn=createConnection(properties);
        }
    }

    /**
     * Can return null after a NodeDeleted event and before the next NodeCreated event rebuilds the
     * connection.
     */
    public synchronized Object getConnection() throws Exception {
        return this.conn;
    }

    public Object createConnection(Properties properties) throws Exception {
        return properties;
    }

    /**
     * ZooKeeper watches fire once, so every event, whatever its type, ends by setting the watch
     * again. Event types other than deleted or created only set the watch again.
     */
    public void process(WatchedEvent event) {
        if(event.getType()== Event.EventType.NodeDeleted) {
            synchronized (this) {
                try {
                    closeConnection();
                } catch(IOException ex) {
                    ex.printStackTrace();
                }
                conn=null;
            }
        } else if(event.getType()==Event.EventType.NodeCreated) {
            try {
                // The data is fetched before the lock is taken, so getConnection callers are not
                // blocked during the ZooKeeper round trip.
                Properties properties=HACommon.loadProp(zookeeper.getData(masterPath, false, null));
                synchronized(this) {
                    try {
                        // Errors closing the old connection are ignored because the old connection
                        // is replaced either way.
                        closeConnection();
                    }catch (IOException ex) {

                    }
                    try {
                        conn=createConnection(properties);
                    }catch(Exception ex) {
                        // If building the new connection fails, conn stays null until the next
                        // NodeCreated event.
                        conn=null;
                        ex.printStackTrace();
                    }
                }
            } catch(IOException | KeeperException | InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        try {
            zookeeper.exists(masterPath, this);
        }catch(KeeperException | InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does not clear conn. The callers set it to null or replace it themselves.
     */
    public void closeConnection() throws IOException {
        if(conn!=null && conn instanceof Closeable) {
            ((Closeable)conn).close();
        }
    }

    @Override
    public void close() throws IOException {
        try {
            // The connection is closed before the session, and a failure there does not stop the
            // session from closing.
            closeConnection();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        if(zookeeper!=null) {
            try {
                zookeeper.close();
            } catch(InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }
}
