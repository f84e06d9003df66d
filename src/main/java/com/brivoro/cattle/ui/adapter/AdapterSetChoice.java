package com.brivoro.cattle.ui.adapter;

import android.content.Context;

import java.util.Arrays;

/**
 * Drop-down list of setting choices: one row per string; items are the strings.
 */
public class AdapterSetChoice extends AdapterPopText<String> {

    public AdapterSetChoice(Context context, String[] arrays) {
        super(context, Arrays.asList(arrays));
    }

    @Override
    protected String textOf(String choice) {
        return choice;
    }
}
