/*
 * Orders ResolveInfo entries by their user-visible label, loading each label through the
 * fragment's package manager.
 */
package app.listeners;

import android.content.pm.ResolveInfo;

import com.dorvenix.miuibluetoothfix.SettingsActivity.SettingsFragment;

import java.util.Comparator;

public class AppLabelComparator implements Comparator<ResolveInfo> {

    public final SettingsFragment fragment;

    public AppLabelComparator(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int compare(ResolveInfo a, ResolveInfo b) {
        // String.compareTo makes the order case-sensitive; requireContext throws if the fragment
        // is detached.
        return a.loadLabel(fragment.requireContext().getPackageManager()).toString().compareTo(
                b.loadLabel(fragment.requireContext().getPackageManager()).toString()
        );
    }
}
