package com.zaldetia.asis.tabfragment;

import androidx.fragment.app.Fragment;

public class TabFragmentRemote extends Fragment {
    public void check_in(String remote_id) {
    }
}
