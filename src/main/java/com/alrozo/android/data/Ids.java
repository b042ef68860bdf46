/*
 * Wraps one list of id strings that is created with the object and is filled through the returned
 * reference.
 */
package com.alrozo.android.data;

import java.util.ArrayList;
import java.util.List;

public class Ids {

    private final List<String> ids = new ArrayList<String>();

    public List<String> getIds() {
        return ids;
    }
}
