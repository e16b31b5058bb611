package nl.obbetix.ShellA4;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * The drawer entries ("icon name") that the API stand-in's unit files define, in position order.
 */
final class UnitsInData {

    private UnitsInData() {
    }

    static List<String> drawerEntries() {
        try {
            TreeMap<Integer, String> byPosition = new TreeMap<>();
            File[] files = new File("../stubs/api/data/units").listFiles();
            for (File file : files) {
                JSONObject unit = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                // Units sharing a position overwrite one another, so only the last one read keeps
                // its place.
                byPosition.put(unit.getInt("position"), unit.getString("icon") + " " + unit.getString("name"));
            }
            return new ArrayList<>(byPosition.values());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
