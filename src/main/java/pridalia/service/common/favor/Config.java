/*
 * Carries MongoDB settings for Service.getConfig and setConfig: getConfig fills the live fields
 * and the *_restart fields read from the data file, and setConfig reads only mongo_servers,
 * mongo_auth and mongo_option.
 */
package pridalia.service.common.favor;

import java.util.List;

import pridalia.ubsi.common.MongoUtil;

public class Config {
    public List<MongoUtil.Server> mongo_servers;
    public List<MongoUtil.Server> mongo_servers_restart;
    /**
     * Comment fields start from MongoUtil texts, so serialized instances include them unless they
     * are overwritten.
     */
    public String mongo_servers_comment = MongoUtil.ServerComment;

    public List<MongoUtil.Auth> mongo_auth;
    public List<MongoUtil.Auth> mongo_auth_restart;
    public String mongo_auth_comment = MongoUtil.AuthComment;

    public MongoUtil.Option mongo_option;
    public MongoUtil.Option mongo_option_restart;
    public MongoUtil.OptionComment mongo_option_comment = new MongoUtil.OptionComment();
}
