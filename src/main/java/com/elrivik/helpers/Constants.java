/*
 * A lazily created singleton holding the sticker list; listRaw fills it by reflecting over R.raw's
 * fields, sorting them by name and keeping those whose name starts with prefix.
 */
package com.elrivik.helpers;

import android.content.Context;

import com.elrivik.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

public class Constants {

    private static Constants instance;

    /**
     * The stickers: each element is the Integer id of a raw resource (R.raw.*), in name order.
     */
    public ArrayList<Integer> stickers = new ArrayList<>();

    public static Constants getInstance() {
        if (instance == null) {
            instance = new Constants();
        }
        return instance;
    }

    public void listRaw(String prefix, Context context) {
        // Clearing first makes a repeated call replace the list instead of appending the same ids
        // again.
        stickers.clear();
        Field[] fields = R.raw.class.getFields();
        Arrays.sort(fields, (a, b) -> a.getName().compareTo(b.getName()));
        for (Field field : fields) {
            if (field.getName().startsWith(prefix)) {
                stickers.add(context.getResources().getIdentifier(field.getName(), "raw", context.getPackageName()));
            }
        }
    }
}
