/*
 * Shows a passcode built from enrollment data and lets the user copy it. onCreateView reads the
 * seed, period, length, name and account name from the arguments, gives an OtpToken to the
 * PasscodeView and wires a copy button. onResume starts the view and onPause stops it. The host
 * activity must implement Listener, which receives the home menu action and is held only between
 * onAttach and onDetach.
 */
package secureauth.android.token.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ui.BaseActivity;
import app.hash.HashProvider;
import otp.OtpException;
import otp.OtpToken;
import secureauth.android.token.cn.R;
import app.support.ClipboardUtil;
import app.util2.Logger;

public class QrEnrollmentFinishFragment extends Fragment
{
    /**
     * Host activity cast in onAttach and nulled in onDetach, so callers check it for null.
     */
    private Listener listener;
    /**
     * Assigned in onCreateView; onResume and onPause use it, so they rely on the view having been
     * created.
     */
    PasscodeView passcodeView;

    /**
     * onCreateView reads the keys "otp_seed", "otp_period", "otp_len", "name" and "acc_name" from
     * these params.
     */
    public static QrEnrollmentFinishFragment newInstance(Bundle params)
    {
        QrEnrollmentFinishFragment f = new QrEnrollmentFinishFragment();
        f.setArguments(params);
        return f;
    }

    @Override
    public void onResume() {
        super.onResume();
        passcodeView.start();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            this.listener = (Listener)context;
        }
        catch (ClassCastException e)
        {
            // Rethrown with a message naming the interface, so a wrong host fails at attach time
            // rather than at the first menu click.
            throw new ClassCastException(context.toString() + " must implement QrEnrollmentFinishFragment.Listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items added by the host or other fragments, so only the
        // menu_qr_finish items show.
        menu.clear();
        inflater.inflate(R.menu.menu_qr_finish, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState)
    {
        getActivity().setTitle(getString(R.string.connect_with_qr_code));

        View v = inflator.inflate(R.layout.fragment_qr_enrollment_finish, container, false);
        passcodeView = v.findViewById(R.id.passcode);

        Bundle params = getArguments();
        // With no arguments, the token, the labels and the copy handler are all left unset.
        if (params != null)
        {
            String seed = params.getString("otp_seed");
            // A missing key yields 0 from getInt, which is passed to OtpToken unchanged.
            int period = params.getInt("otp_period");
            int digits = params.getInt("otp_len");
            try
            {
                passcodeView.setToken(
                        new OtpToken(seed, period, digits, new HashProvider()));
            }
            catch (OtpException e)
            {
                // The failure is only logged; the labels and copy button are still set up below.
                Logger.logErrorForObject(this, "Failed to create token");
            }

            ((TextView) v.findViewById(R.id.name)).setText(params.getString("name"));
            ((TextView) v.findViewById(R.id.acc_name)).setText(params.getString("acc_name"));

            ImageView copyBtn = v.findViewById(R.id.copy);
            copyBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // getActivity is null once detached, so a late click does nothing; the cast
                    // requires a BaseActivity host.
                    BaseActivity activity = (BaseActivity)QrEnrollmentFinishFragment.this.getActivity();
                    if (activity != null)
                    {
                        passcodeView.showCopied();
                        ClipboardUtil.copyTextAndNotify(activity, passcodeView.getPasscode(), false);
                    }
                }
            });
        }
        return v;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Prevents a later menu click from calling back into an activity this fragment no longer
        // belongs to.
        this.listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_home)
        {
            if (this.listener != null)
            {
                this.listener.onHomeSelected();
            }
            // The home item counts as handled even with no listener, so it is not passed on to
            // other handlers.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        passcodeView.stop();
    }

    public interface Listener
    {
        void onHomeSelected();
    }
}
