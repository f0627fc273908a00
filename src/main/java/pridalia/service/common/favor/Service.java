/*
 * Owns the shared MongoDB connection for the favor service and exposes its status and
 * configuration. init reads the MongoDB data file, opens the client and database, and creates the
 * base collection with its indexes. The static fields it sets are used by the ServiceEntry data
 * methods and are cleared by close. info derives data owners from collection names, getConfig
 * reports live and file settings with passwords masked, and setConfig validates and writes the
 * file without touching the live connection.
 */
package pridalia.service.common.favor;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import pridalia.ubsi.annotation.USClose;
import pridalia.ubsi.annotation.USConfigGet;
import pridalia.ubsi.annotation.USConfigSet;
import pridalia.ubsi.annotation.USInfo;
import pridalia.ubsi.annotation.USInit;
import pridalia.ubsi.annotation.UService;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.container.ServiceContext;

@UService(
        name = "pridalia.common.favor",
        tips = "通用收藏服务，请求Header的\"data_owner\"属性用来指定不同的数据分区",
        version = "1.0.0",
        release = true
)
public class Service extends ServiceEntry {
    static MongoUtil.Config MongoDBConfig = null;
    static MongoClient MongoDBClient = null;
    static MongoDatabase MongoDBFavor = null;

    @USInit
    public static void init(ServiceContext ctx) throws Exception {
        MongoDBConfig = ctx.readDataFile(MongoUtil.CONFIG_FILE, MongoUtil.Config.class);
        // The database handle must exist before createCollectionAndIndex runs; ServiceEntry
        // methods dereference MongoDBFavor, so they fail until init has completed.
        MongoDBClient = MongoUtil.getMongoClient(MongoDBConfig, Database.DB);
        MongoDBFavor = MongoDBClient.getDatabase(Database.DB);
        MongoUtil.createCollectionAndIndex(MongoDBFavor, Database.Indexes);
    }

    @USClose
    public static void close(ServiceContext ctx) throws Exception {
        // The null check lets close run even when init failed or never ran.
        if (MongoDBClient != null) {
            MongoDBClient.close();
            MongoDBClient = null;
        }
        MongoDBConfig = null;
        MongoDBFavor = null;
    }

    @USInfo
    public static Map info(ServiceContext ctx) throws Exception {
        Set<String> set = new HashSet<>();

        MongoCursor<String> it = MongoDBFavor.listCollectionNames().iterator();
        while (it.hasNext()) {
            String cname = it.next();
            if (cname.equals(Database.COL_FAVOR)) {
                // The unsuffixed base collection is reported as the empty-string owner.
                set.add("");
            }
            if (cname.startsWith(Database.COL_FAVOR + "_")) {
                // For example favor_shop yields owner shop, while favor_ alone leaves an empty
                // suffix and is skipped.
                String owner = cname.substring((Database.COL_FAVOR + "_").length());
                if (!owner.isEmpty()) {
                    set.add(owner);
                }
            }
        }

        return Util.toMap("data_owners", set);
    }

    @USConfigGet
    public static Config getConfig(ServiceContext ctx) throws Exception {
        Config res = new Config();

        if (MongoDBConfig != null) {
            res.mongo_servers = MongoDBConfig.servers;
            if (MongoDBConfig.auth != null) {
                res.mongo_auth = new ArrayList<>();
                for (MongoUtil.Auth live : MongoDBConfig.auth) {
                    MongoUtil.Auth auth = new MongoUtil.Auth();
                    auth.username = live.username;
                    auth.password = live.password;
                    res.mongo_auth.add(auth);
                    // Masking is applied to the copy only, so the live MongoDBConfig keeps its
                    // real password; entries without a username keep theirs as is.
                    if (auth.username != null) {
                        auth.password = "******";
                    }
                }
            }
            res.mongo_option = MongoDBConfig.option;
        }

        // The file is read again to show what a later init would load, which can differ from the
        // live values after setConfig.
        MongoUtil.Config config = ctx.readDataFile(MongoUtil.CONFIG_FILE, MongoUtil.Config.class);
        if (config != null) {
            res.mongo_servers_restart = config.servers;
            res.mongo_auth_restart = config.auth;
            if (res.mongo_auth_restart != null) {
                // Masking happens after reading and nothing is saved back, so it affects only the
                // returned result.
                for (MongoUtil.Auth auth : res.mongo_auth_restart) {
                    if (auth.username != null) {
                        auth.password = "******";
                    }
                }
            }
            res.mongo_option_restart = config.option;
        }

        return res;
    }

    @USConfigSet
    public static void setConfig(ServiceContext ctx, String json) throws Exception {
        // The *_restart and comment fields in the JSON are ignored.
        Config cfg = Util.json2Type(json, Config.class);

        MongoUtil.Config config = new MongoUtil.Config();
        config.servers = cfg.mongo_servers;
        config.auth = cfg.mongo_auth;
        config.option = cfg.mongo_option;
        // If checkConfig throws, nothing is saved; in either case the running client stays as init
        // built it.
        MongoUtil.checkConfig(config);

        ctx.saveDataFile(MongoUtil.CONFIG_FILE, config);
    }
}
