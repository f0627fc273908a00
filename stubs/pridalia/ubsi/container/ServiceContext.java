// Stand-in for the service container's request context (the real container is the maker's and is not to be had).
package pridalia.ubsi.container;

import java.io.File;
import java.util.Map;

public class ServiceContext {
    final File dataDir;
    final String entry;
    final Map<String, Object> headers;

    ServiceContext(File dataDir, String entry, Map<String, Object> headers) {
        this.dataDir = dataDir;
        this.entry = entry;
        this.headers = headers;
    }

    public <T> T readDataFile(String name, Class<T> type) throws Exception {
        File file = new File(dataDir, name);
        return file.exists() ? Container.JSON.readValue(file, type) : null;
    }

    public void saveDataFile(String name, Object data) throws Exception {
        Container.JSON.writeValue(new File(dataDir, name), data);
    }

    public Object getHeader(String name) {
        return headers.get(name);
    }

    public String getEntryName() {
        return entry;
    }
}
