/*
 * Round-trips board parameters through XML. A whole parameter file and a single saved profile are
 * each loaded back against a fresh base, checking which fields of the result are filled and that
 * the base is left unchanged.
 */
package sbgc.utils.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;

import sbgc.object.BoardParams;
import sbgc.object.BoardParamsSavedData;

public class XmlUtilsTest {

    /** A whole-parameters file gives params and every profile; a profile file gives the profile and a copy of the base; the bases stay as they were. */
    @Test
    public void loadsBothFileKinds() throws Exception {
        BoardParams saved = new BoardParams();
        saved.poles[1] = 22;
        saved.profiles[3].power[2] = 33;
        File whole = File.createTempFile("params", ".xml");
        File single = File.createTempFile("profile", ".xml");
        whole.deleteOnExit();
        single.deleteOnExit();
        XmlUtils.saveParamsXML(whole, saved);
        XmlUtils.saveProfileXML(single, saved.profiles[3]);

        BoardParams base = new BoardParams();
        // A whole file fills params and profiles and leaves profile null.
        BoardParamsSavedData data = XmlUtils.loadProfileXML(whole, base, base.profiles[0]);
        assertNull(data.profile);
        assertEquals(22, data.params.poles[1]);
        assertEquals(33, data.profiles[3].power[2]);

        base.poles[1] = 44;
        // A profile file fills profile, leaves profiles null and takes params from base, so the 44
        // set just before this load shows up.
        data = XmlUtils.loadProfileXML(single, base, base.profiles[0]);
        assertNull(data.profiles);
        assertEquals(33, data.profile.power[2]);
        assertEquals(44, data.params.poles[1]);

        // Writing to the returned params and profile must not reach base, so both must be copies.
        data.params.poles[1] = 55;
        data.profile.power[0] = 55;
        assertEquals(44, base.poles[1]);
        assertEquals(120, base.profiles[0].power[0]);
    }
}
