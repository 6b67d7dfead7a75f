package md.ha;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.rules.ExternalResource;

/**
 * The real ZooKeeper server, in-process on port 2181 (the port the mains reach), started and
 * stopped around each test class that holds it as a class rule.
 */
public class ZooKeeperTestServer extends ExternalResource {
    private ServerCnxnFactory factory;
    private Path dataDir;

    @Override
    protected void before() throws Exception {
        dataDir=Files.createTempDirectory("zk");
        File dir=dataDir.toFile();
        factory=ServerCnxnFactory.createFactory(2181, 60);
        factory.startup(new ZooKeeperServer(dir, dir, 200));
    }

    @Override
    protected void after() {
        factory.shutdown();
        try(Stream<Path> paths=Files.walk(dataDir)) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch(IOException ex) {
            ex.printStackTrace();
        }
    }

    public static ZooKeeper connect() throws Exception {
        return new ZooKeeper("localhost:2181", 4000, null);
    }

    /**
     * Waits up to 10 s for the condition.
     */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        for(int i=0; i<100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        return condition.call();
    }
}
