/*
 * Empty support-library Fragment subclass that ImportBookFragment extends; it adds no behaviour.
 */
package com.hl.reader.ui.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
