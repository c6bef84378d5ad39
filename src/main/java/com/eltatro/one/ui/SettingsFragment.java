/*
 * Loads the preferences from the XML resource and wires the planet text entry so storeFile's
 * boolean result is the change listener's answer; on false the preference framework discards the
 * typed value and keeps the old one.
 */
package com.eltatro.one.ui;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.eltatro.one.R;
import com.eltatro.one.service.PlanetStorageService;

public class SettingsFragment extends PreferenceFragmentCompat {

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        // A new planet is kept only when it decodes and is stored.
        Preference planet = findPreference("planet_base64_text_preference");
        planet.setOnPreferenceChangeListener((preference, newValue) ->
                PlanetStorageService.storeFile(requireContext(), (String) newValue));
    }
}
