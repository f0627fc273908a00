/*
 * Implements the favor data entries over per-owner MongoDB collections. before runs ahead of
 * entries and stores the request's data_owner header in the instance, so getColName picks favor or
 * favor_<owner>. For add, before also makes sure that collection exists with indexes, and it
 * remembers known owners in a shared set. add upserts a document keyed by a hash of app, type and
 * name. set, del, the list* queries and list read or change the same collection through
 * Service.MongoDBFavor.
 */
package pridalia.service.common.favor;

import com.mongodb.client.DistinctIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.ReplaceOptions;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bson.Document;

import pridalia.ubsi.annotation.USBefore;
import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USParam;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.container.ServiceContext;

public class ServiceEntry {
    static final String HEADER_DATA_OWNER = "data_owner";
    /**
     * Caches owners whose collection is known to exist; it is static and guarded by its own
     * monitor in before.
     */
    static Set<String> Owners = new HashSet<>();

    String DataOwner = null;

    String getColName() {
        // A blank or missing owner means the base collection; otherwise the trimmed owner is
        // appended, so " shop " gives favor_shop.
        if (DataOwner == null || DataOwner.trim().isEmpty()) {
            return Database.COL_FAVOR;
        }
        return Database.COL_FAVOR + "_" + DataOwner.trim();
    }

    @USBefore
    public void before(ServiceContext ctx) throws Exception {
        this.DataOwner = (String) ctx.getHeader(HEADER_DATA_OWNER);
        // Collections are prepared only for add; other entries use the collection as it is and do
        // not create indexes.
        if (this.DataOwner == null || this.DataOwner.trim().isEmpty() || !"add".equals(ctx.getEntryName())) {
            return;
        }

        synchronized (Owners) {
            // Owners stores the untrimmed header value while the collection name uses the trimmed
            // one, so "shop" and " shop" are checked separately.
            if (Owners.contains(this.DataOwner)) {
                return;
            }
            String colName = getColName();
            // A collection that already exists is recorded without creating its indexes again.
            MongoCursor<String> it = Service.MongoDBFavor.listCollectionNames().iterator();
            while (it.hasNext()) {
                String cname = it.next();
                if (colName.equals(cname)) {
                    Owners.add(this.DataOwner);
                    return;
                }
            }
            // Database.Indexes[1] is the key list for favor, so owner collections get the same
            // app, type and tags indexes.
            MongoUtil.createCollectionAndIndex(Service.MongoDBFavor, new Object[]{colName, Database.Indexes[1]});
            Owners.add(this.DataOwner);
        }
    }

    @USEntry(
            tips = "获得数据模型",
            result = "数据模型定义，格式：{ \"模型1\": { \"字段1\": \"描述\", ... }, ... }"
    )
    public Map<String, Map<String, String>> getModels(ServiceContext ctx) {
        return Util.getUSNotes(Database.Models);
    }

    @USEntry(
            tips = "添加一条数据项，如果数据项已经存在，则替换",
            params = {
                    @USParam(name = "app", tips = "APP的标识，不能为null"),
                    @USParam(name = "type", tips = "APP自定义的数据项类型，不能为null"),
                    @USParam(name = "name", tips = "数据项的名字，不能为null"),
                    @USParam(name = "value", tips = "数据项的值(UBSI支持的数据类型，不支持BigInteger/BigDecimal/T[])"),
                    @USParam(name = "tags", tips = "数据项的标签"),
                    @USParam(name = "status", tips = "APP自定义的数据项状态")
            },
            readonly = false,
            result = "数据项ID"
    )
    //用于Set更新的hash查找时，app#type#name的hash值
    public int add(ServiceContext ctx, String app, String type, String name, Object value, Set tags, int status) throws Exception {
        if (app == null || type == null || name == null) {
            throw new Exception("invalid arguments");
        }

        Document doc = new Document();
        // The id depends only on app, type and name, so adding the same triple again replaces the
        // earlier document, including its timeCreate.
        int id = Util.hash(app, type, name);
        doc.append("_id", id);
        doc.append("app", app);
        doc.append("type", type);
        doc.append("name", name);
        doc.append("value", value);
        doc.append("tags", tags);
        doc.append("status", status);
        long t = System.currentTimeMillis();
        doc.append("timeCreate", t);
        doc.append("timeUpdate", t);

        MongoCollection<Document> col = Service.MongoDBFavor.getCollection(getColName());
        // The upsert turns this into an insert when no document has the id yet.
        col.replaceOne(new Document("_id", id), doc, new ReplaceOptions().upsert(true));
        return id;
    }

    @USEntry(
            tips = "删除数据项",
            params = {
                    @USParam(name = "app", tips = "APP的标识，不能为null"),
                    @USParam(name = "type", tips = "APP自定义的数据项类型，null表示所有"),
                    @USParam(name = "names", tips = "数据项名字的集合，null表示所有")
            },
            readonly = false
    )
    public void del(ServiceContext ctx, String app, String type, Set names) {
        // A null app matches documents whose app is null or missing, so null does not mean all
        // apps here.
        Document q = new Document("app", app);
        if (type != null) {
            q.append("type", type);
        }
        // A null type or names widens the delete to every type or name of that app; an empty names
        // set matches nothing.
        if (names != null) {
            q.append("name", new Document("$in", names));
        }
        MongoCollection<Document> col = Service.MongoDBFavor.getCollection(getColName());
        col.deleteMany(q);
    }

    @USEntry(
            tips = "修改一条数据项",
            params = {
                    @USParam(name = "app", tips = "APP的标识"),
                    @USParam(name = "type", tips = "APP自定义的数据项类型"),
                    @USParam(name = "name", tips = "数据项的名字"),
                    @USParam(name = "value", tips = "数据项的值(UBSI支持的数据类型)，null表示不修改"),
                    @USParam(name = "tags", tips = "数据项的标签，null表示不修改"),
                    @USParam(name = "status", tips = "APP自定义的数据项状态，null表示不修改")
            },
            readonly = false
    )
    //用于Set更新的hash查找时，app#type#name的hash值
    public void set(ServiceContext ctx, String app, String type, String name, Object value, Set tags, Integer status) {
        // The filter uses the same hash as add, so set changes only an item added with the same
        // app, type and name; when nothing matches, nothing changes.
        Document q = new Document("_id", Util.hash(app, type, name));

        // timeUpdate is always refreshed, and null arguments leave their fields untouched, so set
        // cannot clear a field to null.
        Document u = new Document("timeUpdate", System.currentTimeMillis());
        if (value != null) {
            u.append("value", value);
        }
        if (tags != null) {
            u.append("tags", tags);
        }
        if (status != null) {
            u.append("status", status);
        }

        MongoCollection<Document> col = Service.MongoDBFavor.getCollection(getColName());
        // updateOne is called without upsert, so set never creates an item.
        col.updateOne(q, new Document("$set", u));
    }

    @USEntry(
            tips = "查询app的列表",
            result = "非重复的app的值集合"
    )
    public Set listApps(ServiceContext ctx) {
        MongoCollection<Document> col = Service.MongoDBFavor.getCollection(getColName());
        DistinctIterable<String> iter = col.distinct("app", String.class);
        return iter.into(new HashSet<>());
    }

    @USEntry(
            tips = "查询app内type的列表",
            params = {
                    @USParam(name = "app", tips = "指定的app，null表示不限")
            },
            result = "指定app内非重复的type的值集合"
    )
    public Set listTypes(ServiceContext ctx, String app) {
        MongoCollection<Document> col = Service.MongoDBFavor.getCollection(getColName());
        DistinctIterable<String> iter;
        // With a null app, type values come from every app in the collection.
        if (app == null) {
            iter = col.distinct("type", String.class);
        } else {
            iter = col.distinct("type", new Document("app", app), String.class);
        }
        return iter.into(new HashSet<>());
    }

    @USEntry(
            tips = "查询app内tags的列表",
            params = {
                    @USParam(name = "app", tips = "指定的app，null表示不限"),
                    @USParam(name = "type", tips = "指定的type，null表示不限")
            },
            result = "指定app内非重复的tags的值集合"
    )
    public Set listTags(ServiceContext ctx, String app, String type) {
        MongoCollection<Document> col = Service.MongoDBFavor.getCollection(getColName());

        // tags.0 exists only for a non-empty tags array, which skips items with null, missing or
        // empty tags; distinct then splits arrays into single tag strings.
        Document q = new Document("tags.0", new Document("$exists", true));
        if (app != null) {
            q.append("app", app);
        }
        if (type != null) {
            q.append("type", type);
        }

        DistinctIterable<String> iter = col.distinct("tags", q, String.class);
        return iter.into(new HashSet<>());
    }

    @USEntry(
            tips = "查询数据项，按照name升序排列",
            params = {
                    @USParam(name = "app", tips = "指定的app，null表示不限"),
                    @USParam(name = "type", tips = "指定的type，null表示不限"),
                    @USParam(name = "names", tips = "指定的name，null表示不限"),
                    @USParam(name = "tags", tips = "指定的tags，null表示不限"),
                    @USParam(name = "status", tips = "指定的status，null表示不限"),
                    @USParam(name = "skip", tips = "跳过的数量"),
                    @USParam(name = "limit", tips = "返回的数量，0表示不限")
            },
            result = "格式：[ 总数量(long), 数据项的列表(List<Map>) ]；注：数据项的值会转换为Boolean/Integer/Long/Double/String/List/Map等对象"
    )
    public Object[] list(ServiceContext ctx, String app, String type, Set names, Set tags, Set status, int skip, int limit) {
        // Each non-null argument adds one condition; for the sets, $in matches any listed value,
        // so an item sharing any one tag is selected.
        Document q = new Document();
        if (app != null) {
            q.append("app", app);
        }
        if (type != null) {
            q.append("type", type);
        }
        if (names != null) {
            q.append("name", new Document("$in", names));
        }
        if (tags != null) {
            q.append("tags", new Document("$in", tags));
        }
        if (status != null) {
            q.append("status", new Document("$in", status));
        }

        MongoCollection<Document> col = Service.MongoDBFavor.getCollection(getColName());
        // countDocuments uses the same filter without skip or limit, so the first element is the
        // total match count whatever page is requested, and the query is given a name-ascending
        // order.
        return new Object[]{
                col.countDocuments(q),
                MongoUtil.query(col, q, new Document("name", 1), skip, limit, null)
        };
    }
}
