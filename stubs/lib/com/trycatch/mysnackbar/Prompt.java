// Stand-in for TSnackbar's Prompt (not served): the kind of message, each with its background
// colour (green success, red error, orange warning, grey plain toast), dark enough for the white
// snackbar text.
package com.trycatch.mysnackbar;

public enum Prompt {
    SUCCESS(0xFF2E7D32),
    ERROR(0xFFC62828),
    WARNING(0xFFE65100),
    TOAST(0xFF616161);

    final int backgroundColor;

    Prompt(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
