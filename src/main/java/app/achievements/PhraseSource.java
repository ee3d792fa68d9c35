package app.achievements;

import java.util.HashMap;

/**
 * Texts with "{male|female}" variants, each resolved once by the hero's gender (pref "h_gender", from the login
 * reply) and kept; reset() drops them when the server reports another gender.
 */
public class PhraseSource {

    private final HashMap<Integer, String> phrases = new HashMap<Integer, String>();

    public String get(int resId) {
        String phrase = phrases.get(resId);
        if (phrase == null) {
            boolean female = DalvalioApp.preferences.readString("h_gender").equals("female");
            phrase = DalvalioApp.getContext().getString(resId)
                    .replaceAll("\\{([^}^\\|]*?)\\|([^{^\\|]*?)\\}", female ? "$2" : "$1");
            phrases.put(resId, phrase);
        }
        return phrase;
    }

    public void reset() {
        phrases.clear();
    }
}
