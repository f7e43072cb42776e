package com.selmemex.max.main.settings;

import android.app.Fragment;

public class SettingsAboutUsFragment extends Fragment {
}
