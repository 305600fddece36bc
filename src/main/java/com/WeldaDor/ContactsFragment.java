package com.WeldaDor;

import androidx.fragment.app.Fragment;

/**
 * The main screen's first page: the contacts.
 */
public class ContactsFragment extends Fragment {

    public void addUserToListTopOnline(String userid, String nodeid) {
    }

    public void addUserToListTopOffline(String userid) {
    }

    public void updateUserInfoInListTop(String userid, String nodeid) {
    }

    public void setUserOffline(String nodeid) {
    }
}
