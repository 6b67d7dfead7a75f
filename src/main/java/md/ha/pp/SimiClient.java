/*
 * A simplified peer-mode client with no ZooKeeper. The caller adds connections, and getConnection
 * picks one at random. lossConnection moves a failed connection into lostConns, which takes it out
 * of the rotation. A Timer runs this task every 300000 ms (5 minutes) and moves all lost
 * connections back. close closes every connection, including lost ones, and cancels the timer.
 */
package md.ha.pp;

import java.io.Closeable;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * p-p模式HA集群的简化版client端
 *
 */
public class SimiClient extends TimerTask implements Closeable {
    private Vector<Object> conns=new Vector<Object>();
    private Vector<Object> lostConns=new Vector<Object>();
    private Random randNum=new Random();
    Timer timer;
    int timerInterval=300000;

    public SimiClient() {
        timer=new Timer();
        // The first run happens 5 minutes after construction and then every 5 minutes. The Timer
        // thread is not a daemon, so it keeps the JVM alive until close cancels it.
        timer.schedule(this, timerInterval, timerInterval);
    }

    public void Add(Object conn) {
        conns.add(conn);
    }

    /**
     * Returns null if no connection is available, for example when every connection has been
     * reported lost.
     */
    public synchronized Object getConnection() {
        Object conn=null;
        if(conns.size()>0) {
            int index=randNum.nextInt(conns.size());
            conn=conns.get(index);
        }
        return conn;
    }

    public synchronized void lossConnection(Object conn) {
        // Only a connection that is currently in the list is moved, and Vector.remove removes just
        // its first occurrence.
        if(conns.remove(conn)) {
            lostConns.add(conn);
        }
    }

    public synchronized void closeConnection() throws IOException {
        IOException ex=null;
        if(conns!=null) {
            // Lost connections are put back first, so they are closed too.
            run();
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
        } finally {
            // The timer is cancelled even if closing a connection throws.
            timer.cancel();
        }
    }

    @Override
    public synchronized void run() {
        if(lostConns.size()>0) {
            for(Object conn:lostConns) {
                conns.add(conn);
            }
            lostConns.clear();
        }
    }
}
