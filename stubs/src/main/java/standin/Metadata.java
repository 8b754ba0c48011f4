// Stand-in of the platform's metadata service: builds entity types from metadata/<name>.json on the
// class path. A field is "type", "type:ref" or "type:ref|caption", or an object with type, ref,
// caption, alias ("" for none), items (combo), displayProp, fields (entry) and mustInput (save
// refuses an empty value).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

public final class Metadata {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private Metadata() {
    }

    public static boolean exists(String name) {
        return Metadata.class.getClassLoader().getResource("metadata/" + name + ".json") != null;
    }

    public static MainEntityType entityType(String name) {
        MainEntityType t = TYPES.get(name);
        if (t == null) {
            t = build(name, readJson("metadata/" + name + ".json"));
            TYPES.put(name, t);
        }
        return t;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> readJson(String resource) {
        Object o = parse(resource);
        return (Map<String, Object>) o;
    }

    public static Object parse(String resource) {
        return JSON.parse(text(resource), Feature.OrderedField);
    }

    public static String text(String resource) {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalArgumentException("no such resource: " + resource);
            }
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static MainEntityType build(String name, Map<String, Object> meta) {
        MainEntityType t;
        if (meta.get("billNo") != null) {
            BillEntityType b = new BillEntityType();
            b.setBillNo((String) meta.get("billNo"));
            t = b;
        } else {
            t = new MainEntityType();
        }
        t.setName(name);
        t.setMeta(meta);
        t.setDisplayName(new LocaleString((String) meta.getOrDefault("caption", name)));
        t.setAppId((String) meta.get("appId"));
        t.setMainOrg((String) meta.get("mainOrg"));
        addFields(t, meta.get("fields"));
        return t;
    }

    @SuppressWarnings("unchecked")
    private static void addFields(DynamicObjectType t, Object fields) {
        Map<String, Object> idMeta = new LinkedHashMap<>();
        idMeta.put("alias", "fid");
        LongProp id = new LongProp();
        id.init("id", idMeta);
        t.getProperties().add(id);
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> f : ((Map<String, Object>) fields).entrySet()) {
            t.getProperties().add(property(f.getKey(), f.getValue()));
        }
    }

    @SuppressWarnings("unchecked")
    private static DynamicProperty property(String name, Object spec) {
        Map<String, Object> meta;
        if (spec instanceof Map) {
            meta = (Map<String, Object>) spec;
        } else {
            meta = new LinkedHashMap<>();
            String s = String.valueOf(spec);
            int bar = s.indexOf('|');
            if (bar >= 0) {
                meta.put("caption", s.substring(bar + 1));
                s = s.substring(0, bar);
            }
            int colon = s.indexOf(':');
            if (colon >= 0) {
                meta.put("ref", s.substring(colon + 1));
                s = s.substring(0, colon);
            }
            meta.put("type", s);
        }
        DynamicProperty p;
        switch (String.valueOf(meta.get("type"))) {
            case "long": p = new LongProp(); break;
            case "int": p = new IntegerProp(); break;
            case "decimal": p = new DecimalProp(); break;
            case "amount": p = new AmountProp(); break;
            case "boolean": p = new BooleanProp(); break;
            case "date": p = new DateProp(); break;
            case "datetime": p = new DateTimeProp(); break;
            case "basedata": p = new BasedataProp(); break;
            case "mulbasedata": p = new MulBasedataProp(); break;
            case "combo": p = new ComboProp(); break;
            case "entry":
                EntryProp e = new EntryProp();
                DynamicObjectType rowType = new DynamicObjectType(name);
                addFields(rowType, meta.get("fields"));
                e.setItemType(rowType);
                p = e;
                break;
            default: p = new TextProp(); break;
        }
        p.init(name, meta);
        return p;
    }
}
