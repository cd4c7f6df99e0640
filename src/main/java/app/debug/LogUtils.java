/*
 * Static string helpers for debug output and small concatenations; each either returns a new
 * string or appends to a builder the caller passes in and still owns.
 */
package app.debug;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

public class LogUtils {
    public static void appendAndLog(StringBuilder sb, Fragment fragment, String tag) {
        sb.append(fragment);
        Log.d(tag, sb.toString());
    }

    /**
     * Appends to the caller's builder before returning its text, so calling twice with one builder
     * repeats the view description.
     */
    public static String appendViewState(RecyclerView prefRecyclerView, StringBuilder sb) {
        sb.append(" " + prefRecyclerView + ", adapter:" + prefRecyclerView.getAdapter() + ", layout:"
                + prefRecyclerView.getLayoutManager() + ", context:" + prefRecyclerView.getContext());
        return sb.toString();
    }

    public static String surround(String prefix, Fragment fragment, String suffix) {
        return prefix + fragment + suffix;
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static StringBuilder builderOf(String start) {
        return new StringBuilder().append(start);
    }
}
