/*
 * Picks one of nine advice strings from the app resources at random, through a lazily created
 * shared instance. On any failure it logs the message and returns null, so callers must handle a
 * null result.
 */
package net.dortenex.myfamily.helpers;

import android.content.Context;

import java.util.Random;

import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.log.Logger;

public class AdviceHelper {

    private static AdviceHelper instance = null;

    public static AdviceHelper getInstance(){
        if (instance == null)
            instance = new AdviceHelper();
        return instance;
    }

    private AdviceHelper() {}

    /**
     * The array is rebuilt from resources on every call, so the text follows the context's current
     * locale. nextInt(9) yields 0 to 8, which is a valid index for each entry.
     */
    public String getRandomAdvice(Context context) {
        try {
            String[] advices = {
                    context.getString(R.string.advice_1),
                    context.getString(R.string.advice_2),
                    context.getString(R.string.advice_3),
                    context.getString(R.string.advice_4),
                    context.getString(R.string.advice_5),
                    context.getString(R.string.advice_6),
                    context.getString(R.string.advice_7),
                    context.getString(R.string.advice_8),
                    context.getString(R.string.advice_9),
            };
            int index = new Random().nextInt(advices.length);
            return advices[index];
        } catch (Exception ex) {
            Logger.msg("AsistentHelper", ex.getMessage());
            return  null;
        }
    }
}
