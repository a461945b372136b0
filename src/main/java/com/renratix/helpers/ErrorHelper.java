/*
 * Sends notices, warnings and fatal errors to ACRA as silent reports, each tagged with its level
 * and the activity and request histories. It also always writes the error and its stack trace to
 * Logcat. After each report, resetReporter clears the custom data and sets back the user id with
 * "Fatal" as the default code. It also provides a debug dump that draws a Stack as a box of class
 * names.
 */
package com.renratix.helpers;

import android.content.Context;
import android.util.Log;

import com.renratix.components.RenraTixApplication;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Stack;

import org.acra.ACRA;

public class ErrorHelper {

    public static void notice(String s) {
        // Wrapping the text in an Exception gives the report a stack trace that points to the
        // caller.
        notice(new Exception(s));
    }

    public static void notice(Throwable t) {
        log(t, "Notice");
    }

    public static void warning(String s) {
        warning(new Exception(s));
    }

    public static void warning(Throwable t) {
        log(t, "Warning");
    }


    public static void fatal(String s) {
        fatal(new Exception(s));
    }

    public static void fatal(Throwable t) {
        log(t, "Fatal");
    }

    private static void log(Throwable t, String code) {
        if (ACRA.isInitialised()) {
            ACRA.getErrorReporter().putCustomData("code", code);
            ACRA.getErrorReporter().putCustomData("activityHistory", HistoryHelper.getActivityHistoryAsString());
            ACRA.getErrorReporter().putCustomData("requestHistory", HistoryHelper.getRequestHistoryAsString());
            // A silent report is sent without ending the app, unlike an uncaught crash.
            ACRA.getErrorReporter().handleSilentException(t);
        }
        Log.e("RenraTix", t.toString());
        Log.d("RenraTix", exceptionToString(t));
        // This runs even when ACRA is not initialised; resetReporter checks that itself.
        resetReporter(RenraTixApplication.getAppContext());
    }

    public static String exceptionToString(Throwable initialThrowable) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        initialThrowable.printStackTrace(printWriter);
        return stringWriter.toString();
    }

    public static void debugPrintStack(Stack stack) {
        int maxNameLengths = 0;
        // The first pass finds the widest class name, counting null entries as 4 for "null". The
        // second pass prints from the top of the stack down, each name padded to that width.
        for (int i = stack.size() - 1; i >= 0; i--) {
            maxNameLengths = Math.max(maxNameLengths, stack.elementAt(i) != null ? stack.elementAt(i).getClass().getSimpleName().length() : 4);
        }
        String padSpace = Misc.stringPad("", maxNameLengths);
        Log.d("RenraTix", "^ " + padSpace + " ^");
        Log.d("RenraTix", "| " + padSpace + " |");
        for (int i = stack.size() - 1; i >= 0; i--) {
            String name = "null";
            if (stack.elementAt(i) != null) {
                name = stack.elementAt(i).getClass().getSimpleName();
            }
            Log.d("RenraTix", "| " + Misc.stringPad(name, maxNameLengths) + " |");
        }
        Log.d("RenraTix", "* " + padSpace + " *");
    }

    public static void resetReporter(Context context) {
        if(ACRA.isInitialised()) {
            ACRA.getErrorReporter().clearCustomData();
            int usrId = UserHelper.getId(context);
            ACRA.getErrorReporter().putCustomData("user", String.valueOf(usrId));
            // Reports that do not go through log, such as uncaught crashes, therefore carry the
            // code "Fatal" and the current user.
            ACRA.getErrorReporter().putCustomData("code", "Fatal");
        }
    }
}
