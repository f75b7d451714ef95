/*
 * Renames the first floor of a new model, writes the model to a .pth file, and reads it back
 * through MerlinOIS. It then checks that the floor count, the floor's name and the profile count
 * are unchanged.
 */
package merlin.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;

import melvotra.util.TeciProps;

/**
 * A model saved as a .pth file opens again with what it held.
 */
class ModelFileTest {

    @Test
    void savedModelOpensAgain(@TempDir Path dir) throws Exception {
        // Preferences are installed from a new TeciProps before the model is built.
        MerlinPrefs.installAlternate(new TeciProps());
        MerlinData md = new MerlinData(false);
        Floor floor = md.floors.getMembers(Floor.class).iterator().next();
        floor.setName("Ground");

        String fn = dir.resolve("model.pth").toString();
        MerlinIO.writeModel(fn, md);

        MerlinData back;
        try (MerlinOIS ois = new MerlinOIS(new BufferedInputStream(new FileInputStream(fn)), tp -> {})) {
            MerlinOIS.DecisionMaker decisions = new MerlinOIS.DecisionMaker();
            // The reader's question about pre-104 defaults is answered with false.
            decisions.pre104UseNewDefaults = () -> false;
            back = ois.readModel(decisions);
        }

        assertEquals(1, back.floors.getMembers().size());
        assertEquals("Ground", back.floors.getMembers(Floor.class).iterator().next().getName());
        assertEquals(md.profiles.getMembers().size(), back.profiles.getMembers().size());
    }
}
