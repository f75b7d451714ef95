package prilenor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melvotra.util.Pair;
import melvotra.util.TeciProps;

/**
 * The server's load command: a model that fails to load leaves the server free to load again.
 */
class LoadTest {

    @Test
    void failedLoadLetsTheServerLoadAgain(@TempDir Path dir) throws Exception {
        Path model = dir.resolve("broken.txt");
        Files.writeString(model, "[version]\n9\n[nodes]\n0: Room00 0, 0\n[doors]\n0: not a door\n");
        Api api = new Api(new Config(), new TeciProps(), null, null);
        for (int i = 0; i < 2; i++) {
            Pair<Integer, String> r = api.load(null, null, Collections.singletonList(model.toString()));
            assertEquals("Unable to load model: broken.txt", r.v2);
        }
    }
}
