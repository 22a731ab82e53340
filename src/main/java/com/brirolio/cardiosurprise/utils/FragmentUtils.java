/*
 * Replaces whatever fragment a container view in a support-library activity is showing, committing
 * the transaction without adding it to the back stack.
 */
package com.brirolio.cardiosurprise.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class FragmentUtils {

    public static void replaceFragment(FragmentActivity aActivity, int aContainerViewId, Fragment aFragment) {
        FragmentTransaction ft = aActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(aContainerViewId, aFragment);
        ft.commit();
    }
}
