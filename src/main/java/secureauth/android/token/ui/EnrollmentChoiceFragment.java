/*
 * Shows a bottom sheet with two enrollment options and reports the tapped option as an integer id
 * to the hosting context, which must implement Listener; the sheet closes after any tap.
 */
package secureauth.android.token.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import secureauth.android.token.cn.R;

public class EnrollmentChoiceFragment extends BottomSheetDialogFragment {
    public interface Listener {
        void onChoiceSelected(int choiceId);
    }

    private Listener listener;

    public static EnrollmentChoiceFragment newInstance() {
        return new EnrollmentChoiceFragment();
    }

    /**
     * Dismisses even when no listener is set, so a tap after detach only closes the sheet.
     */
    private void notifyChoice(int choiceId) {
        if (listener != null) {
            listener.onChoiceSelected(choiceId);
        }

        dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context is the only listener source; a host without the interface fails at
        // attach with a message naming the required interface.
        try {
            listener = (Listener) context;
        } catch (ClassCastException exception) {
            throw new ClassCastException(context.toString() + " must implement EnrollmentChoiceFragment.Listener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_enrollment_choice, parent, false);

        // Choice 1 enrolls by QR code, choice 2 by URL.
        view.findViewById(R.id.enroll_qr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyChoice(1);
            }
        });

        view.findViewById(R.id.enroll_url).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyChoice(2);
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the sheet keeps no reference to a detached host.
        listener = null;
    }
}
