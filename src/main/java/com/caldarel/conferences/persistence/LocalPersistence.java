/*
 * Caches a conference program as text in a file named from the map id and the starred-only flag,
 * so each combination gets its own file. saveProgram_async writes the text on a new thread,
 * clear_getProgram deletes the file, and loadProgram reads it and parses it with Gson into a map
 * of string keys to program lists. All three build the name the same way and must stay in step.
 */
package com.caldarel.conferences.persistence;

import android.content.Context;

import com.caldarel.access.services.WSMap;
import com.caldarel.statics.access.Persistence;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class LocalPersistence {

    private static final String PROGRAM_FILE = "program.ez";

    private static final String CONFERENCE = "conf_";
    private static final String MAIN = "ezcache";
    private static final String TAG = "LocalPersistence";


    private LocalPersistence() {

    }

    public static void saveProgram_async(final Context context, final int mapID, final boolean returnOnlyStarred, final String item) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With mapID 7272 and true this yields ezcacheconf_7272_true_program.ez, because
                // MAIN and CONFERENCE are joined with no separator.
                String file = MAIN + CONFERENCE + mapID + "_" + returnOnlyStarred + "_" + PROGRAM_FILE;    // like ezcache_conf_7272_true_program.ez
                // The caller has already returned, so a failure is only printed, and a load
                // started right after may still read the earlier file.
                try {
                    Persistence.save(context, file, item);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static void clear_getProgram(Context context, int userID, boolean returnOnlyStarred, int mapID) {
        String file = MAIN + CONFERENCE + mapID + "_" + returnOnlyStarred + "_" + PROGRAM_FILE;    // like ezcache_conf_7272_true_program.ez
        Persistence.delete(context, file);
    }

    public static Map<String, List<WSMap._Data_program>> loadProgram(Context context, int confIID, boolean returnOnlyStarred, int userID) {

        Map<String, List<WSMap._Data_program>> out = null;
        String file = MAIN + CONFERENCE + confIID + "_" + returnOnlyStarred + "_" + PROGRAM_FILE;    // like ezcache_conf_7272_true_program.ez
        try {
            String data = Persistence.read(context, file);
            // Date fields in the stored JSON are parsed with this pattern.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
            Type typeOfMap = new TypeToken<Map<String, List<WSMap._Data_program>>>() {
            }.getType();
            out = gson.fromJson(data, typeOfMap);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out;
    }

}
