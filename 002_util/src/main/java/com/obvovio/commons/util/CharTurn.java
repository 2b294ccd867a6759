package com.obvovio.commons.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Character helpers.
 */
public class CharTurn {

    /**
     * Cuts the text at every occurrence of the symbol, which is taken literally. Empty fields,
     * leading and trailing ones included, are kept: "a\021\021b" gives "a", "" and "b".
     */
    public static String[] splitBySymbol(String text, char symbol) {
        List<String> fields = new ArrayList<String>();
        int start = 0;
        int end = text.indexOf(symbol);
        while (end != -1) {
            fields.add(text.substring(start, end));
            start = end + 1;
            end = text.indexOf(symbol, start);
        }
        fields.add(text.substring(start));
        return fields.toArray(new String[fields.size()]);
    }
}
