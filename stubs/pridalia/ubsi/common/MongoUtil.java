// Stand-in for the service container library's MongoUtil (the real one is the maker's and is not to be had),
// on the real MongoDB driver.
package pridalia.ubsi.common;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bson.Document;
import org.bson.conversions.Bson;

public class MongoUtil {
    public static final String CONFIG_FILE = "mongodb.json";
    public static final String ServerComment = "MongoDB服务器列表，格式：[ { \"host\": \"主机\", \"port\": 端口 }, ... ]";
    public static final String AuthComment = "MongoDB认证列表，格式：[ { \"username\": \"用户\", \"password\": \"密码\" }, ... ]";

    public static class Server {
        public String host;
        public int port;
    }

    public static class Auth {
        public String username;
        public String password;
    }

    public static class Option {
        public Integer connectTimeout;
        public Integer connectionsPerHost;
    }

    public static class OptionComment {
        public String connectTimeout = "连接超时（毫秒），null表示缺省";
        public String connectionsPerHost = "每个主机的连接池大小，null表示缺省";
    }

    public static class Config {
        public List<Server> servers;
        public List<Auth> auth;
        public Option option;
    }

    public static MongoClient getMongoClient(Config config, String db) {
        List<ServerAddress> servers = new ArrayList<>();
        for (Server server : config.servers) {
            servers.add(new ServerAddress(server.host, server.port));
        }
        List<MongoCredential> credentials = new ArrayList<>();
        if (config.auth != null) {
            for (Auth auth : config.auth) {
                if (auth.username != null) {
                    char[] password = auth.password == null ? new char[0] : auth.password.toCharArray();
                    credentials.add(MongoCredential.createCredential(auth.username, db, password));
                }
            }
        }
        MongoClientOptions.Builder options = MongoClientOptions.builder();
        if (config.option != null && config.option.connectTimeout != null) {
            options.connectTimeout(config.option.connectTimeout);
        }
        if (config.option != null && config.option.connectionsPerHost != null) {
            options.connectionsPerHost(config.option.connectionsPerHost);
        }
        return new MongoClient(servers, credentials, options.build());
    }

    public static void checkConfig(Config config) throws Exception {
        if (config.servers == null || config.servers.isEmpty()) {
            throw new Exception("no mongodb server");
        }
        for (Server server : config.servers) {
            if (server.host == null || server.host.trim().isEmpty() || server.port < 1 || server.port > 65535) {
                throw new Exception("invalid mongodb server: " + server.host + ":" + server.port);
            }
        }
    }

    // indexes: pairs of (collection name, list of index keys)
    public static void createCollectionAndIndex(MongoDatabase db, Object[] indexes) {
        Set<String> names = db.listCollectionNames().into(new HashSet<>());
        for (int i = 0; i + 1 < indexes.length; i += 2) {
            String name = (String) indexes[i];
            if (!names.contains(name)) {
                db.createCollection(name);
            }
            MongoCollection<Document> col = db.getCollection(name);
            for (Object keys : (List<?>) indexes[i + 1]) {
                col.createIndex((Bson) keys);
            }
        }
    }

    public static List<Document> query(MongoCollection<Document> col, Bson filter, Bson sort, int skip, int limit, Bson projection) {
        return col.find(filter).sort(sort).skip(skip).limit(limit).projection(projection).into(new ArrayList<>());
    }
}
