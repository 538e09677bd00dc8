package com.mivorio.dev842139.app1004651;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
  /**
   * Empty override, so calling onCreatePreferences() does nothing here.
   */
  @Override
  public void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
  }
}
