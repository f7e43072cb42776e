package com.selmemex.max.main;

import android.app.Fragment;

public class ProgressFragment extends Fragment {
}
