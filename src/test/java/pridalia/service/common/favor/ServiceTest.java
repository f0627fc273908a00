package pridalia.service.common.favor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.container.Container;

class ServiceTest {
    static final ObjectMapper JSON = new ObjectMapper();
    static final List<String> INDEXES = List.of("_id_", "app_1", "type_1", "tags_1");
    static MongoServer mongo;
    static int port;
    static Container container;
    @TempDir
    static Path data;

    @BeforeAll
    static void start() throws Exception {
        mongo = new MongoServer(new MemoryBackend());
        port = mongo.bind().getPort();
        writeSettings();
        container = new Container(Service.class, data.toFile());
    }

    @AfterAll
    static void stop() throws Exception {
        container.close();
        mongo.shutdownNow();
    }

    static void writeSettings() throws Exception {
        Files.writeString(data.resolve("mongodb.json"), "{\"servers\":[{\"host\":\"localhost\",\"port\":" + port + "}]}");
    }

    @BeforeEach
    void clean() throws Exception {
        writeSettings();
        for (String name : Service.MongoDBFavor.listCollectionNames()) {
            Service.MongoDBFavor.getCollection(name).deleteMany(new Document());
        }
    }

    // a request line as the container's main reads it, with ' for "
    static String request(String line) {
        return container.request(line.replace('\'', '"'));
    }

    static JsonNode call(String line) throws Exception {
        String res = request(line);
        assertFalse(res.startsWith("error"), res);
        return JSON.readTree(res);
    }

    static String setConfig(String json) throws Exception {
        return container.request("setConfig " + JSON.writeValueAsString(List.of(json.replace('\'', '"'))));
    }

    static Set<?> set(JsonNode node) {
        return JSON.convertValue(node, Set.class);
    }

    static Document item(String col, String name) {
        return Service.MongoDBFavor.getCollection(col).find(new Document("name", name)).first();
    }

    static List<String> indexes(String col) {
        return Service.MongoDBFavor.getCollection(col).listIndexes().map(index -> index.getString("name")).into(new ArrayList<>());
    }

    @Test
    void startCreatesIndexesAndCloseReleasesClient() throws Exception {
        assertEquals(INDEXES, indexes("favor"));
        container.close();
        assertNull(Service.MongoDBClient);
        container = new Container(Service.class, data.toFile());
        assertEquals(INDEXES, indexes("favor"));
    }

    @Test
    void getModels() throws Exception {
        Map<?, ?> favor = JSON.convertValue(call("getModels []").get("Favor"), Map.class);
        assertEquals("[_id, app, type, name, value, tags, status, timeCreate, timeUpdate]", favor.keySet().toString());
        assertEquals("数据项ID, app#type#name的hash", favor.get("_id"));
    }

    static void addSample() throws Exception {
        call("add ['app1','book','Emma',null,['classic'],0]");
        call("add ['app1','book','Dune',{'year':1965},['scifi','classic'],1]");
        call("add ['app1','film','Alien',null,['scifi'],0]");
        call("add ['app2','song','Yesterday',null,null,0]");
    }

    @Test
    void addAnswersIdAndReplaces() throws Exception {
        int id = call("add ['app1','book','Dune',{'year':1965},['scifi','classic'],1]").asInt();
        assertEquals(new Document("year", 1965), item("favor", "Dune").get("value"));
        assertEquals(id, call("add ['app1','book','Dune','v2',null,0]").asInt());
        assertEquals(1, Service.MongoDBFavor.getCollection("favor").countDocuments());
        assertEquals(id, item("favor", "Dune").get("_id"));
        assertEquals("v2", item("favor", "Dune").get("value"));
    }

    @Test
    void dataOwnerPartition() throws Exception {
        call("add ['app1','book','Emma',null,['classic'],0] {'data_owner':'alice'}");
        assertNotNull(item("favor_alice", "Emma"));
        assertEquals(INDEXES, indexes("favor_alice"));
        assertEquals(1, call("list ['app1',null,null,null,null,0,0] {'data_owner':'alice'}").get(0).asInt());
        assertEquals(0, call("list ['app1',null,null,null,null,0,0]").get(0).asInt());
    }

    @Test
    void setChangesWhatIsGiven() throws Exception {
        addSample();
        call("set ['app1','book','Dune',null,['scifi'],2]");
        Document doc = item("favor", "Dune");
        assertEquals(new Document("year", 1965), doc.get("value"));
        assertEquals(List.of("scifi"), doc.get("tags"));
        assertEquals(2, doc.get("status"));
    }

    @Test
    void delByTypeAndNames() throws Exception {
        addSample();
        call("del ['app1','book',['Dune']]");
        assertNull(item("favor", "Dune"));
        assertNotNull(item("favor", "Emma"));
        call("del ['app1',null,null]");
        assertEquals(1, Service.MongoDBFavor.getCollection("favor").countDocuments());
    }

    @Test
    void listApps() throws Exception {
        addSample();
        assertEquals(Set.of("app1", "app2"), set(call("listApps []")));
    }

    @Test
    void listTypes() throws Exception {
        addSample();
        assertEquals(Set.of("book", "film"), set(call("listTypes ['app1']")));
        assertEquals(Set.of("book", "film", "song"), set(call("listTypes [null]")));
    }

    @Test
    void listTags() throws Exception {
        addSample();
        assertEquals(Set.of("scifi", "classic"), set(call("listTags [null,null]")));
        assertEquals(Set.of("scifi"), set(call("listTags ['app1','film']")));
    }

    @Test
    void listFiltersSortsAndPages() throws Exception {
        addSample();
        JsonNode res = call("list ['app1',null,null,['classic','scifi'],null,1,1]");
        assertEquals(3, res.get(0).asInt());
        assertEquals(1, res.get(1).size());
        assertEquals("Dune", res.at("/1/0/name").asText());
        res = call("list ['app1','book',['Dune','Emma'],null,[1],0,0]");
        assertEquals(1, res.get(0).asInt());
        assertEquals("Dune", res.at("/1/0/name").asText());
    }

    @Test
    void infoListsDataOwners() throws Exception {
        call("add ['app1','book','Emma',null,null,0] {'data_owner':'bob'}");
        assertTrue(set(call("info []").get("data_owners")).containsAll(Set.of("", "bob")));
    }

    @Test
    void getConfigMasksPasswords() throws Exception {
        Files.writeString(data.resolve("mongodb.json"),
                "{'servers':[{'host':'db','port':1}],'auth':[{'username':'u','password':'p'}]}".replace('\'', '"'));
        // the stand-in server takes no users, so one is put on the running settings
        MongoUtil.Auth live = new MongoUtil.Auth();
        live.username = "u";
        live.password = "p";
        Service.MongoDBConfig.auth = List.of(live);
        JsonNode res = call("getConfig []");
        Service.MongoDBConfig.auth = null;
        assertEquals("******", res.at("/mongo_auth/0/password").asText());
        assertEquals("p", live.password);
        assertEquals(port, res.at("/mongo_servers/0/port").asInt());
        assertEquals("db", res.at("/mongo_servers_restart/0/host").asText());
        assertEquals("******", res.at("/mongo_auth_restart/0/password").asText());
    }

    @Test
    void setConfigSavesForNextStart() throws Exception {
        assertEquals("null", setConfig("{'mongo_servers':[{'host':'db','port':27017}]}"));
        assertEquals("db", JSON.readTree(data.resolve("mongodb.json").toFile()).at("/servers/0/host").asText());
    }

    @Test
    void addRefusesNullKeys() {
        assertEquals("error: invalid arguments", request("add [null,'book','Dune',null,null,0]"));
        assertEquals("error: invalid arguments", request("add ['app1',null,'Dune',null,null,0]"));
        assertEquals("error: invalid arguments", request("add ['app1','book',null,null,null,0]"));
        assertEquals(0, Service.MongoDBFavor.getCollection("favor").countDocuments());
    }

    @Test
    void setConfigRefusesBadSettings() throws Exception {
        String saved = Files.readString(data.resolve("mongodb.json"));
        assertEquals("error: no mongodb server", setConfig("{'mongo_servers':[]}"));
        assertTrue(setConfig("{'mongo_servers':[{'host':'db','port':70000}]}").startsWith("error: invalid"));
        assertEquals(saved, Files.readString(data.resolve("mongodb.json")));
    }
}
