package melvotra.io;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.KeyStroke;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import melvotra.Intl;

/**
 * Class handles exporting and importing of keyboard hotkeys/keysequences/accelerators.
 * 
 * It has been designed to decouple the JSON and file IO implementation details from
 * specific GUI filename locations as well as GUI implementation details.
 */
public class KeyboardAcceleratorIO {
    private static final String ROOT_ID = "hotkeys";
    private static final String ACTION_ROOT_ID = "function";
    private static final String KS_ID   = "keystroke";
    private static final String MODS_ID = "modifiers";
    
    /**
     * Reads in the JSON file with hotkeys and loads them into the specified
     * action map.
     * On errors present throughout the load process an empty map is passed
     * to the helper so that it can load its defaults.
     */
    public static void loadHotKeys(IKeyboardAcceleratorHelper helper) {
        try {
            FileReader reader = new FileReader(helper.getDefaultFileLocation());
            JSONParser jsonParser = new JSONParser();
            
            JSONObject rootObj = (JSONObject) jsonParser.parse(reader);

            Map<String, KeyStroke> funcNameToKS = new LinkedHashMap<>();
            JSONArray funcArray = (JSONArray)rootObj.get(ROOT_ID);
            
            Iterator<JSONObject> funcIter = funcArray.iterator();

            while (funcIter.hasNext()) {
                JSONObject func = funcIter.next();
                String funcName = (String) func.get(ACTION_ROOT_ID);
                // A function listed more than once keeps only its first keystroke.
                if (!funcNameToKS.containsKey(funcName)) {
                    // The JSON parser yields integral numbers as Long; a missing field unboxes
                    // null and throws NullPointerException, which is caught below.
                    int keycode = (int) (long) ((Long) func.get(KS_ID));
                    int mods = (int) (long) ((Long) func.get(MODS_ID));
                    
                    KeyStroke ks = KeyStroke.getKeyStroke(keycode, mods);
                    funcNameToKS.put(funcName, ks);
                }
            }
            helper.updateActionMap(funcNameToKS);
        } 
        catch (IOException | ParseException | NullPointerException e) {
            System.out.println(Intl.intl("Keyboard accelerator preferences not detected. Loading defaults"));
            // The reader is never closed on either path.
            helper.updateActionMap(Collections.emptyMap());
        }
    }


    /**
     * Exports the current hotkeys to a JSON file and writes it out to the
     * helper's default file location.
     */
    public static void exportHotKeys(IKeyboardAcceleratorHelper helper) {
        JSONObject rootObj = new JSONObject();

        JSONArray listOfAccelerators = new JSONArray();

        Collection<String> sortedKeys = helper.getSortedActionList();

        for (String actionKey : sortedKeys) {

            // get the values of the keystroke and the virtual event
            KeyStroke ks = helper.getKeyStrokeForActionKey(actionKey);
            // Actions without a keystroke are left out of the file.
            if (ks == null) {
                continue;
            }

            JSONObject func = new JSONObject();

            func.put(ACTION_ROOT_ID, actionKey);
            func.put(KS_ID, ks.getKeyCode());

            func.put(MODS_ID, ks.getModifiers());
            listOfAccelerators.add(func);
        }

        rootObj.put(ROOT_ID, listOfAccelerators);

        // A write failure is only printed; the previous file may be left truncated.
        try (FileWriter fout = new FileWriter(helper.getDefaultFileLocation())) {
            fout.write(rootObj.toJSONString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Interface out all the required methods to the GUI.
     * This helps decouple the IO from a specific Swing Action Menu/Keystroke
     * implementation.
     */
    public interface IKeyboardAcceleratorHelper {
        /**
         * Gets the default file path to check/put the keystrokes.
         * 
         * @return default file path.
         */
        public String getDefaultFileLocation();
        /**
         * Updates the action map with the specified map.
         * The map may be empty. If the map is empty then it is up to the implementation
         * to load some custom/default keystrokes.
         * @param actionMap 
         */
        public void updateActionMap(Map<String, KeyStroke> actionMap);
        /**
         * Returns an alphabetically ordered collection of action names 
         * strings with at least one keystroke.
         */
        public Collection<String> getSortedActionList();
        /**
         * Gets the key stroke associated with one of the given action name keys.
         * 
         * If the keystroke is not found then return null -- it will be discarded
         * from the written file.
         */
        public KeyStroke getKeyStrokeForActionKey(String actionKey);

    }

}
