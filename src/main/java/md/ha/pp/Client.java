/*
 * Client side of peer mode. It lists every child under the root path, reads each child's data as
 * Properties, and builds one connection per peer through createConnection. getConnection then
 * returns one of them at random. The client watches the root's children. On NodeChildrenChanged it
 * closes all current connections and rebuilds the whole list. The base createConnection returns
 * null, so no connection is kept unless a subclass overrides it.
 */
package md.ha.pp;

import java.io.Closeable;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import md.ha.utils.HACommon;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * ha p-p 模式的client端
 */
public class Client implements Watcher, Closeable {

    protected ZooKeeper zookeeper;
    protected String rootPath;
    /**
     * Replaced whole by loadMasters and read only under this object's lock.
     */
    protected Vector<Object> conns;
    private Random randNum=new Random();

    public Client(ZooKeeper zoo, String rootPath) throws Exception {
        if (zoo == null || rootPath == null || rootPath.length() == 0) {
            throw new InvalidParameterException("Error: a valid zooKeeper object and path should be specified.");
        }

        this.zookeeper = zoo;
        this.rootPath = rootPath;
        Stat stat = this.zookeeper.exists(this.rootPath, false);
        if (stat == null) {
            throw new Exception("Error: root path '" + this.rootPath + "' does not exist.");
        } else {
            // Unlike the master/slave client, this does not wait: an empty root simply gives an
            // empty connection list.
            loadMasters();
        }
    }

    public Client(String zookeepers, int sessionTimeout, String rootPath) throws Exception {
        if (zookeepers == null || zookeepers.length() == 0 || rootPath == null || rootPath.length() == 0) {
            throw new InvalidParameterException("Error: a valid zooKeeper object and path should be specified.");
        } else {
            zookeeper = new ZooKeeper(zookeepers, sessionTimeout, null);
            this.rootPath = rootPath;
            try {
                Stat stat = zookeeper.exists(rootPath, false);
                if (stat == null) {
                    throw new Exception("Error: root path '" + this.rootPath + "' does not exist.");
                } else {
                    loadMasters();
                }
            } catch (Exception ex) {
                zookeeper.close();
                throw ex;
            }
        }
    }

    /**
     * Closes the old connections first and prints any close error, so the reload continues.
     * getChildren with this object as argument also sets the children watch. If a child disappears
     * between listing and getData, the KeeperException propagates and conns keeps only the
     * connections built so far.
     */
    private synchronized void loadMasters() throws Exception {
        try {
            closeConnection();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        conns=new Vector<Object>();
        List<String> masterIds=zookeeper.getChildren(rootPath, this);
        for(String id:masterIds) {
            Properties properties= HACommon.loadProp(zookeeper.getData(rootPath+"/"+id, false, null));
            Object conn=createConnection(properties);
            if(conn!=null) {
                conns.add(conn);
            }
        }
    }

    /**
     * Returns null when no peer is connected. Otherwise every connection is equally likely; for
     * example, with 3 connections the index is 0, 1 or 2.
     */
    public synchronized Object getConnection() throws Exception {
        Object conn=null;
        if(conns.size()>0) {
            conn=conns.get(randNum.nextInt(conns.size()));
        }
        return conn;
    }

    /**
     * A null result means that peer is left out of the list.
     */
    public Object createConnection(Properties properties) throws Exception {
        return null;
    }

    /**
     * Every Closeable connection is tried. If several fail, only the last IOException is thrown,
     * and only after all have been attempted.
     */
    public synchronized void closeConnection() throws IOException {
        IOException ex=null;
        if(conns!=null) {
            for(Object con:conns) {
                if(con instanceof Closeable) {
                    try {
                        ((Closeable) con).close();
                    } catch(IOException e) {
                        ex=e;
                    }
                }
            }
            if(ex!=null) {
                throw ex;
            }
        }
    }

    @Override
    public void close() throws IOException {
        try {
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

    @Override
    public void process(WatchedEvent event) {
        // Any change to the set of peers rebuilds every connection, not just the one that was
        // added or removed.
        if(event.getType()== Event.EventType.NodeChildrenChanged) {
            try {
                loadMasters();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        try {
            // Sets the watch again because watches fire once. For other event types this is the
            // only place the watch is set again.
            zookeeper.getChildren(rootPath, this);
        } catch(KeeperException | InterruptedException ex) {
            ex.printStackTrace();
        }
    }


    public static void main(String[] argv) throws Exception {
        new Client("localhost", 2181, "/dfs");
        // Keeps the process alive for about 1000 seconds (100 sleeps of 10 s each) so that watch
        // events can be observed.
        for(int i=0; i<100; i++) {
            Thread.sleep(10000);
        }
    }
}
