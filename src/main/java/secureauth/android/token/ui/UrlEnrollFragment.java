/*
 * Lets the user enter or confirm a server URL and hands the trimmed value to the host through
 * Listener. The URL from the arguments prefills the input field. If the host UrlEnrollActivity has
 * autoSubmitPending set, that URL is also submitted automatically on the next resume, and only
 * once. Any edit clears the error shown on the input layout, and the enroll button submits
 * whatever the field holds. The host must implement Listener, which is held between onAttach and
 * onDetach.
 */
package secureauth.android.token.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import secureauth.android.token.cn.R;
import app.util2.TextUtil;

public class UrlEnrollFragment extends Fragment
{
    private Listener listener;
    private TextInputLayout urlInputLayout;
    private TextInputEditText urlInput;
    /**
     * Argument URL read once in onCreate and may be null; user edits do not update it, so
     * auto-submit always sends the original value.
     */
    private String url;

    public static UrlEnrollFragment newInstance(String url)
    {
        UrlEnrollFragment f = new UrlEnrollFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        f.setArguments(args);
        return f;
    }

    /**
     * Finds the layout's error text view by the material library's textinput_error id and puts a
     * warning drawable before it. The drawable's size and padding come from dimens. If that view
     * is not found, nothing changes.
     */
    private void addErrorIcon(View inputLayout) {
        TextView iconMsg = inputLayout.findViewById(R.id.textinput_error);
        if(iconMsg != null)
        {
            int iconSize = getResources().getDimensionPixelSize(R.dimen.enroll_url_error_icon);
            int iconPadding = getResources().getDimensionPixelSize(R.dimen.enroll_url_error_icon_padding);
            Drawable errorIcon = getResources().getDrawable(R.drawable.ic_warning_icon);
            // setCompoundDrawables uses the drawable's bounds as given, so without setBounds the
            // icon would have zero size.
            errorIcon.setBounds(0, 0, iconSize, iconSize);
            iconMsg.setCompoundDrawablePadding(iconPadding);
            iconMsg.setCompoundDrawables(errorIcon, null, null, null);
        }
    }

    /**
     * Returns true at most once per activation. This needs the host's autoSubmitPending flag set and a
     * non-empty URL from the arguments. Clearing the flag stops later resumes from resubmitting.
     * The cast requires a UrlEnrollActivity host.
     */
    private boolean consumePendingSubmit()
    {
        UrlEnrollActivity enrollActivity = (UrlEnrollActivity)getActivity();
        if (enrollActivity != null && enrollActivity.autoSubmitPending && !TextUtil.isEmpty(url))
        {
            enrollActivity.autoSubmitPending = false;
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no listener attached, the pending flag is not consumed, so it stays set for a later
        // resume.
        if (listener != null)
        {
            if (consumePendingSubmit())
            {
                // Trimmed in the same way as the typed input on a button click, so both paths hand
                // the host the same form.
                listener.onUrlSubmitted(url.trim());
            }
        }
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
            throw new ClassCastException(context.toString() + " must implement UrlEnrollFragment.Listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Requires arguments as set by newInstance; getArguments returns null for an instance
        // created otherwise.
        url = getArguments().getString("url");
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflator.inflate(R.layout.fragment_url_enrollment, container, false);

        urlInputLayout = root.findViewById(R.id.server_url_input_layout);
        addErrorIcon(urlInputLayout);

        urlInput = root.findViewById(R.id.server_url);
        urlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s)
            {
                // Any edit removes the error currently shown on the layout, so an error lasts only
                // until the user changes the text.
                urlInputLayout.setError(null);
            }
        });
        // A null URL leaves the field empty for the user to fill in.
        if (url != null)
        {
            urlInput.setText(url);
        }

        Button enrollButton = root.findViewById(R.id.enroll);
        enrollButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(listener != null)
                {
                    // Submits the current text trimmed, including an empty string; no validation
                    // happens here.
                    listener.onUrlSubmitted(urlInput.getText().toString().trim());
                }
            }
        });
        return root;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        this.listener = null;
    }

    public interface Listener
    {
        void onUrlSubmitted(String url);
    }
}
