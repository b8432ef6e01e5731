/*
 * Declares an empty support-library Fragment with no members or overrides.
 */
package com.melvenia.ftpclientlibrary;

import android.support.v4.app.Fragment;

public final class DummyFragment extends Fragment {
  }
