package sbgc.utils.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.xml.XppDriver;

import sbgc.object.AutoPIDCfg2;
import sbgc.object.BoardParams;
import sbgc.object.BoardParamsSavedData;
import sbgc.object.BoardProfile;

/**
 * Parameter files in XML. A whole-parameters file has the root element {@code <params>} (all
 * parameters with every profile), a single-profile file has {@code <profile>}.
 */
public class XmlUtils {
    static final String ROOT_PARAMS = "params";
    static final String ROOT_PROFILE = "profile";

    private static XStream createXStream() {
        XStream xstream = new XStream(new XppDriver());
        // Only the parameter types (plus the primitives, strings, arrays and collections that
        // XStream allows by default) may be created from a file.
        xstream.allowTypesByWildcard(new String[] { "sbgc.object.**" });
        xstream.alias(ROOT_PARAMS, BoardParams.class);
        xstream.alias(ROOT_PROFILE, BoardProfile.class);
        xstream.processAnnotations(AutoPIDCfg2.class);
        return xstream;
    }

    /**
     * Loads a parameter file. The file's values are read into copies of the given base
     * parameters and profile, so values that the file lacks keep the base's values and the bases
     * themselves are not changed. A whole-parameters file gives {@code params} and
     * {@code profiles}; a single-profile file gives {@code profile} and a copy of the base
     * parameters. A missing or malformed file throws.
     */
    public static BoardParamsSavedData loadProfileXML(File f, BoardParams baseParams, BoardProfile baseProfile) throws Exception {
        BoardParamsSavedData data = new BoardParamsSavedData();
        XStream xstream = createXStream();
        try (InputStream in = new FileInputStream(f)) {
            HierarchicalStreamReader reader = new XppDriver().createReader(in);
            BoardParams params = baseParams == null ? null : baseParams.clone();
            if (reader.getNodeName().equals(ROOT_PARAMS)) {
                data.params = (BoardParams) xstream.unmarshal(reader, params);
                data.profiles = data.params.profiles;
            } else if (reader.getNodeName().equals(ROOT_PROFILE)) {
                data.params = params;
                data.profile = (BoardProfile) xstream.unmarshal(reader,
                        baseProfile == null ? null : baseProfile.clone());
            } else {
                throw new Exception("Not a parameters file: " + f.getName());
            }
        }
        return data;
    }

    /** Writes all parameters, with every profile, as a whole-parameters file. */
    public static void saveParamsXML(File f, BoardParams params) throws Exception {
        save(f, params);
    }

    /** Writes one profile as a single-profile file. */
    public static void saveProfileXML(File f, BoardProfile profile) throws Exception {
        save(f, profile);
    }

    private static void save(File f, Object o) throws Exception {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)) {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            createXStream().toXML(o, out);
        }
    }
}
