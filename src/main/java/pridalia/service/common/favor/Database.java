/*
 * Defines the favor storage: the database name, the base collection name, its index list, and the
 * Favor model whose notes getModels reports.
 */
package pridalia.service.common.favor;

import java.util.Set;

import pridalia.ubsi.annotation.USNote;
import pridalia.ubsi.annotation.USNotes;
import pridalia.ubsi.common.Util;

public class Database {
    public static final String DB = "common_favor";

    public static final String COL_FAVOR = "favor";//收藏

    /**
     * Indexes pairs a collection name with its list of ascending index keys; ServiceEntry.before
     * reuses element 1 to index per-owner collections the same way.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object[] Indexes = {
            COL_FAVOR, Util.toList(
            Util.toBson("app", 1),
            Util.toBson("type", 1),
            Util.toBson("tags", 1)
    )
    };

    public static Class[] Models = {
            Favor.class,
    };

    @USNotes("收藏的数据项")
    public static class Favor {
        /**
         * _id is computed by Util.hash(app, type, name) in add and set, so a repeated add for the
         * same triple replaces the stored document.
         */
        @USNote("数据项ID, app#type#name的hash")
        //:int
        public int _id;

        @USNote("数据项所属的应用ID")
        //:String
        public String app;

        @USNote("数据项的类型（应用自定义）")
        //:String
        public String type;

        @USNote("数据项的名字")
        //:String
        public String name;

        @USNote("数据项的值, Boolean/Integer/Long/Double/String/List/Map")
        //:*
        public Object value;

        @USNote("数据项的标签")
        //:[]String
        public Set<String> tags;

        @USNote("数据项的状态（应用自定义）")
        //:int
        public int status;

        @USNote("数据项的创建时间")
        //:long
        public long timeCreate;

        @USNote("数据项的修改时间")
        //:long
        public long timeUpdate;
    }
}
