// Stand-in for the MongoDB server, which is not served here: mongo-java-server with its in-memory backend.

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        new MongoServer(new MemoryBackend()).bind("localhost", port);
        System.out.println("MongoDB stand-in on localhost:" + port);
        Thread.currentThread().join();
    }
}
