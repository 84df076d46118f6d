/*
 * Maps an artist name to an upper-case key. It removes trailing articles after a comma and
 * collapses "and"/"und" joins into "&". It strips punctuation, folds listed accented capitals and
 * drops one leading article. Any character still outside a fixed allowed set becomes "_". The
 * lookup tables are filled once in the static block, and replaceMapKeys fixes the order of
 * replacement, longest key first. Null or empty input yields a single space.
 */
package de.renlezo.brightsound.bl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class NameNormalizer {

    /**
     * A separate earlier pass, needed because " UND ..." has no later key. Also, in replaceMap's
     * order "&THE " comes before " AND ", so "A AND THE B" would otherwise stop at "A&THE B"; here
     * it becomes "A&B" at once.
     */
    private static Map<String, String> firstReplaceMap = new TreeMap<>();

    private static Map<String, String> replaceMap = new TreeMap<>();
    /**
     * The replaceMap keys in the order they are applied, filled at the end of the static block.
     */
    private static List<String> replaceMapKeys = new ArrayList<>();

    private static List<String> removeSuffixList = new ArrayList<>();

    private static List<String> removePrefixList = new ArrayList<>();

    static {
        firstReplaceMap.put(" AND THE ", "&");
        firstReplaceMap.put(" UND DER ", "&");
        firstReplaceMap.put(" UND DIE ", "&");
        firstReplaceMap.put(" UND DAS ", "&");

        replaceMap.put(" AND ", "&");

        replaceMap.put(" & THE ", "&");
        replaceMap.put(" & DER ", "&");
        replaceMap.put(" & DIE ", "&");
        replaceMap.put(" & DAS ", "&");

        replaceMap.put(" &THE ", "&");
        replaceMap.put(" &DER ", "&");
        replaceMap.put(" &DIE ", "&");
        replaceMap.put(" &DAS ", "&");

        replaceMap.put("& THE ", "&");
        replaceMap.put("& DER ", "&");
        replaceMap.put("& DIE ", "&");
        replaceMap.put("& DAS ", "&");

        replaceMap.put("&THE ", "&");
        replaceMap.put("&DER ", "&");
        replaceMap.put("&DIE ", "&");
        replaceMap.put("&DAS ", "&");

        replaceMap.put(" & ", "&");
        // Because longer keys run first, "A & THE B" is matched by " & THE " and becomes "A&B"
        // before " & " could leave "A&THE B".
        replaceMap.put(" &", "&");
        replaceMap.put("& ", "&");

        replaceMap.put(",", "");
        replaceMap.put(".", "");

        replaceMap.put("´", "");
        replaceMap.put("`", "");
        replaceMap.put("°", "");

        replaceMap.put("^", "");
        replaceMap.put("!", "");
        replaceMap.put("?", "");
        replaceMap.put("*", "");
        replaceMap.put("_", "");
        replaceMap.put("|", "");
        replaceMap.put("-", "");
        replaceMap.put("\\", "");
        replaceMap.put("%", "");
        replaceMap.put("$", "");
        replaceMap.put("#", "");
        replaceMap.put("~", "");
        replaceMap.put("'", "");
        replaceMap.put("\"", "");

        replaceMap.put("ß", "SS");
        replaceMap.put("Ä", "A");
        replaceMap.put("Ö", "O");
        replaceMap.put("Ü", "U");

        replaceMap.put("Á", "A");
        replaceMap.put("À", "A");
        replaceMap.put("Â", "A");

        replaceMap.put("É", "E");
        replaceMap.put("È", "E");
        replaceMap.put("Ê", "E");

        replaceMap.put("Ó", "O");
        replaceMap.put("Ò", "O");
        replaceMap.put("Ô", "O");
        replaceMap.put("ô", "O");

        replaceMap.put("Ú", "U");
        replaceMap.put("Ù", "U");
        replaceMap.put("Û", "U");
        // the micro sign as upper-casing leaves it: Greek capital mu
        replaceMap.put("µ".toUpperCase(), "U");

        replaceMap.put("Ý", "Y");

        replaceMap.put("{", "(");
        replaceMap.put("[", "(");

        replaceMap.put("}", ")");
        replaceMap.put("]", ")");

        replaceMap.put("\"", "");
        replaceMap.put("_", "");


        removeSuffixList.add(", DIE");
        removeSuffixList.add(", DAS");
        removeSuffixList.add(", DER");
        removeSuffixList.add(", THE");

        removeSuffixList.add(",DIE");
        removeSuffixList.add(",DAS");
        removeSuffixList.add(",DER");
        removeSuffixList.add(",THE");

        removePrefixList.add("DIE ");
        removePrefixList.add("DER ");
        removePrefixList.add("DAS ");
        removePrefixList.add("THE ");

        // longest keys first, so that longer patterns are replaced before their parts
        SortedSet<OrderableString> keys = new TreeSet<>();
        for (String key : replaceMap.keySet()){
            // Ties on length are broken by reverse String order, so distinct keys never compare as
            // equal and the TreeSet keeps all of them.
            keys.add(new OrderableString(key));
        }
        for (OrderableString key : keys){
            replaceMapKeys.add(key.string);
        }
    }



    /**
     * Returns " " for null or empty input. "THE THE" is returned unchanged, because stripping the
     * prefix would leave only "THE".
     */
    public static String normalizeName(String pArtistName){
        String esReturn = " ";
        if ((pArtistName != null) && (! pArtistName.equals(""))){
            esReturn = pArtistName.toUpperCase().trim();
            if (esReturn.equals("THE THE")){
                return "THE THE";
            }else{
                // Suffixes are removed before the replacements, which drop their commas. Example:
                // "BEATLES, THE" becomes "BEATLES".
                for (String removeEnding : removeSuffixList){
                    if (esReturn.endsWith(removeEnding)){
                        esReturn = esReturn.substring(0, esReturn.length() - removeEnding.length());
                    }
                }
                for (String key : firstReplaceMap.keySet()){
                    esReturn = esReturn.replace(key, firstReplaceMap.get(key));
                }
                for (String key : replaceMapKeys){
                    esReturn = esReturn.replace(key, replaceMap.get(key));
                }
                // Trimming here lets the prefix check see the first word after removed characters.
                // The quoted name "THE WHO" (with quotation marks) becomes THE WHO and then WHO.
                esReturn = esReturn.replace("  ", " ").trim();
                // Each prefix is tried once, in list order, so at most one of each is removed.
                for (String prefix : removePrefixList){
                    if (esReturn.startsWith(prefix)){
                        esReturn = esReturn.substring(prefix.length());
                    }
                }
                esReturn = esReturn.replace("  ", " ").trim();

                // Characters left outside the allowed set are kept in place as "_". "MØ" stays
                // upper case, has no entry in the map and becomes "M_", while "BJÖRK" was already
                // folded to "BJORK".
                char[] charArray = esReturn.toCharArray();
                for (int i = 0; i < charArray.length; i++){
                    char c = charArray[i];
                    if ((isBetween(c, 'A', 'Z')) || isBetween(c, '0', '9') || (c == ' ' )  || (c == '&')  || (c == '.') || (c == ',') || (c == '=')  || (c == ':')   || (c == ';') || (c == '-') || (c == '(') || (c == ')') || (c == '/') || (c == '\'') || (c == '!') || (c == '#') || (c == '+') || (c == '*')){
                        //we have an allowed character
                    }else{
                        charArray[i] = '_';
                    }
                }
                esReturn = new String(charArray);

                // A name made only of removed characters, such as "!!!", ends up empty here and is
                // returned as " ", like empty input.
                if (esReturn.length() == 0){
                    esReturn = " ";
                }
            }
        }
        return esReturn;
    }

    /**
     * Inclusive comparison of char codes, so both bounds count as inside.
     */
    private static boolean isBetween(char pChar, char pMin, char pMax){
        boolean esReturn = false;
        if (pChar >= pMin){
            esReturn = (pChar <= pMax);
        }
        return esReturn;
    }

    /**
     * Orders replacement keys so that a longer key sorts before a shorter one.
     */
    private static class OrderableString implements Comparable<OrderableString>{
        private String string;

        public OrderableString(String pString){
            string = pString;
        }

        @Override
        public int compareTo(OrderableString o) {
            int esReturn = 0;
            if (o == null){
                esReturn = 1;
            }else if (o.string == null){
                esReturn = 1;
            }else if (this.string == null){
                esReturn = -1;
            }else{
                int result = o.string.length() - this.string.length();
                if (result != 0){
                    esReturn = result;
                }else{
                    esReturn = o.string.compareTo(this.string);
                }
            }
            return esReturn;
        }
    }
}
