package com.WeldaDor;

import androidx.fragment.app.Fragment;

/**
 * The main screen's second page: the moments.
 */
public class MomentFragment extends Fragment {

    public void addMomentUp(String moment00, String moment01, String moment02, String moment03, String moment04, String moment05, String moment06, String moment07, String moment08, String moment09, String moment10, String moment11, String moment12, String moment13, String moment14,
                            String moment15, String moment16, String moment17, String moment18, String moment19, String moment20, String moment21, String moment22, String moment23, String moment24, String moment25, String moment26, String moment27, String moment28, String moment29,
                            String moment30, String moment31, String moment32, String moment33, String moment34, String moment35, String moment36, String moment37, String moment38, String moment39, String moment40, String moment41, String moment42, String moment43, String moment44,
                            String moment45, String moment46, String moment47, String moment48, String moment49) {
    }

    public void updateShareTime(String moment01, String shareTime) {
    }
}
