/*
 * Shows errors as short toasts: a String error is displayed as given, and anything else, null
 * included, falls back to the generic error string.
 */
package com.veldaro.zet.utils;

import android.content.Context;
import android.widget.Toast;

import com.veldaro.zet.R;

public class ErrorHelper {
    public static void handleErrorWithToast(Object error, Context context) {
        Toast.makeText(context, getMessage(error, context), Toast.LENGTH_SHORT).show();
    }

    private static String getMessage(Object error, Context context) {
        return error instanceof String ? (String) error : context.getString(R.string.error);
    }
}
