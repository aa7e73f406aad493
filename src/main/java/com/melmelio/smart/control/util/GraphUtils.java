/*
 * Helpers for graph data: a list of empty slots and a default electricity price per kWh looked up
 * by country code.
 */
package com.melmelio.smart.control.util;

import java.util.LinkedList;

public class GraphUtils {

    /**
     * Every slot is null so the list has its full length before any values are set.
     */
    public static LinkedList<Float> getSizedList(int size) {
        LinkedList<Float> list = new LinkedList<Float>();
        for (int i = 0; i < size; i++) {
            list.add(null);
        }
        return list;
    }

    /**
     * Unknown codes return 0; a null country throws before any comparison.
     */
    public static Float getDefaultKWHPrice(String country) {
        if (country.equals("fr")) {
            return 0.169f;
        }
        if (country.equals("de")) {
            return 0.305f;
        }
        if (country.equals("es")) {
            return 0.23f;
        }
        if (country.equals("it")) {
            return 0.214f;
        }
        if (country.equals("nl")) {
            return 0.156f;
        }
        if (country.equals("en")) {
            return 0.177f;
        }
        if (country.equals("ru")) {
            return 0.11f;
        }
        if (country.equals("pt")) {
            return 0.229f;
        }
        return 0f;
    }

}
