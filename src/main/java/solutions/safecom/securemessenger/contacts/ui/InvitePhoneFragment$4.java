package solutions.safecom.securemessenger.contacts.ui;

class InvitePhoneFragment$4 implements Runnable {
    final InvitePhoneFragment fragment;

    InvitePhoneFragment$4(final InvitePhoneFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // The adapter is null until the fragment's view has been created.
        if (this.fragment.inviteAdapter != null) {
            this.fragment.inviteAdapter.notifyDataSetChanged();
        }
    }
}
