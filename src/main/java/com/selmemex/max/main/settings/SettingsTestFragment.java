package com.selmemex.max.main.settings;

import android.app.Fragment;

public class SettingsTestFragment extends Fragment {
}
