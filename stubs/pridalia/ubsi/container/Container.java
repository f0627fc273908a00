// Stand-in for the service container (the real one is the maker's and is not to be had): loads a service class,
// calls its @USInit, then answers requests typed one a line: ENTRY [JSON array of params] [JSON object of headers].
package pridalia.ubsi.container;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import pridalia.ubsi.annotation.USBefore;
import pridalia.ubsi.annotation.USClose;
import pridalia.ubsi.annotation.USConfigGet;
import pridalia.ubsi.annotation.USConfigSet;
import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USInfo;
import pridalia.ubsi.annotation.USInit;

public class Container {
    static final ObjectMapper JSON = new ObjectMapper();
    final Class<?> service;
    final File dataDir;

    public Container(Class<?> service, File dataDir) throws Exception {
        this.service = service;
        this.dataDir = dataDir;
        invoke(find(null, USInit.class), null, new ServiceContext(dataDir, null, Map.of()), null);
    }

    public static void main(String[] args) throws Exception {
        Container container = new Container(Class.forName(args[0]), new File(args[1]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                System.out.println(container.request(line));
            }
        }
        container.close();
    }

    // answers one request line with the result as JSON, or "error: " and the error's message
    public String request(String line) {
        try {
            String[] parts = line.trim().split("\\s+", 2);
            JsonParser parser = JSON.createParser(parts.length > 1 ? parts[1] : "");
            JsonNode params = JSON.readTree(parser);
            Map<String, Object> headers = JSON.convertValue(JSON.readTree(parser), Map.class);
            ServiceContext ctx = new ServiceContext(dataDir, parts[0], headers == null ? Map.of() : headers);
            Method entry = find(parts[0], USEntry.class, USInfo.class, USConfigGet.class, USConfigSet.class);
            if (entry == null) {
                throw new Exception("unknown entry: " + parts[0]);
            }
            Object instance = service.getDeclaredConstructor().newInstance();
            invoke(find(null, USBefore.class), instance, ctx, null);
            return JSON.writeValueAsString(invoke(entry, instance, ctx, params));
        } catch (Exception e) {
            return "error: " + (e instanceof InvocationTargetException ? e.getCause() : e).getMessage();
        }
    }

    public void close() throws Exception {
        invoke(find(null, USClose.class), null, new ServiceContext(dataDir, null, Map.of()), null);
    }

    // the service's method that carries one of these annotations (and has that name, unless it is null)
    @SafeVarargs
    final Method find(String name, Class<? extends Annotation>... types) {
        for (Method m : service.getMethods()) {
            for (Class<? extends Annotation> type : types) {
                if (m.isAnnotationPresent(type) && (name == null || m.getName().equals(name))) {
                    return m;
                }
            }
        }
        return null;
    }

    // the params after the ServiceContext are converted from JSON to the method's parameter types
    Object invoke(Method m, Object instance, ServiceContext ctx, JsonNode params) throws Exception {
        if (m == null) {
            return null;
        }
        Type[] types = m.getGenericParameterTypes();
        Object[] args = new Object[types.length];
        args[0] = ctx;
        for (int i = 1; i < types.length; i++) {
            JsonNode param = params != null && params.has(i - 1) ? params.get(i - 1) : NullNode.instance;
            args[i] = JSON.convertValue(param, JSON.constructType(types[i]));
        }
        return m.invoke(instance, args);
    }
}
