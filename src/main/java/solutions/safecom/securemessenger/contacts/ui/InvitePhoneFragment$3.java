package solutions.safecom.securemessenger.contacts.ui;

import java.util.Comparator;

import solutions.safecom.securemessenger.contacts.model.InviteModel;

/**
 * Case-sensitive name order. A null name throws.
 */
class InvitePhoneFragment$3 implements Comparator<InviteModel> {
    final InvitePhoneFragment fragment;

    InvitePhoneFragment$3(final InvitePhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int compare(final InviteModel contactsModel1, final InviteModel contactsModel2) {
        return contactsModel1.getName().compareTo(contactsModel2.getName());
    }
}
