package secureauth.android.token.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util2.TextUtil;

import app.support.BiometricHelper;

import secureauth.android.token.cn.R;

import ui.MessageDialogFragment;

public class PushAcceptFragment extends Fragment {
    public interface Listener {
        void onReply(Bundle pushData);
    }

    private boolean replied;

    private Listener listener;
    private Button acceptButton;
    private Button symbol1Button, symbol2Button, symbol3Button, symbol4Button;

    /**
     * Adds an icon to an accept button.
     * @param context - Context.
     * @param button - Button.
     */
    private void applyAcceptIcon(Context context, Button button){
        Drawable icon = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, R.drawable.ic_check_icon);
        button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

    /**
     * Checks if there is a pending intent at this point in time.
     */
    private void handlePendingIntent(){
        // An action on the activity intent is handled as the reply.
        Activity activity = getActivity();
        if(activity != null){
            Intent intent = activity.getIntent();
            if(intent != null){
                String action = intent.getAction();
                // Handled once: a later resume finds the reply made.
                if(!TextUtil.isEmpty(action) && !replied){
                    Bundle data = getArguments();

                    if(data != null){
                        handleReply(action, data);
                    }
                    replied = true;
                }
            }
        }
    }

    private void handleReply(String reply, Bundle data) {
        String type = data.getString("type", "");
        boolean tryBiometric = data.getBoolean("tryBiometric", false);

        if (reply.equals("accepted") && type.equals("BPAN")) {
            if(tryBiometric){
                if (BiometricHelper.isBiometricAvailable(getContext())) {
                    BiometricHelper.showFingerprintPrompt(this, data, listener);
                } else {
                    sendReply(reply, data);
                }
            }else{
                BiometricHelper.showFingerprintDialog(getActivity(), data, listener);
            }
        } else {
            sendReply(reply, data);
        }
    }

    /**
     * Reports a reply back to the listener if one is registered.
     */
    private void sendReply(String reply, Bundle data) {
        data.putString("reply", reply);

        if (listener != null) {
            listener.onReply(data);
        }
    }

    /**
     * Sets a text and icon on a TextView, or hides it when there is no text.
     * @param context - Context.
     * @param view - TextView.
     * @param text - Text.
     * @param iconRes - Icon.
     */
    private static void setOptionalText(Context context, TextView view, String text, int iconRes){
        if(TextUtil.isEmpty(text)){
            view.setVisibility(View.GONE);
        }else{
            view.setText(text);

            Drawable icon = androidx.appcompat.content.res.AppCompatResources.getDrawable(context, iconRes);
            view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

            view.setVisibility(View.VISIBLE);
        }
    }

    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null && !replied) {
                Bundle data = getArguments();
                if(data != null) {
                    if (view == acceptButton) {
                        handleReply("accepted", data);
                    } else if(view == symbol1Button ||
                            view == symbol2Button ||
                            view == symbol3Button ||
                            view == symbol4Button){
                        data.putString("reply", ((Button) view).getText().toString());
                        listener.onReply(data);
                    } else {
                        data.putString("reply", "denied");
                        listener.onReply(data);
                    }
                }
                replied = true;
            }
        }
    };

    /**
     * Shows a dialog with info about the authentication request.
     */
    private void showInfoDialog(){
        if(getActivity() != null) {
            // Shows message
            MessageDialogFragment.showMessage(
                    getActivity(),
                    getString(R.string.login_request),
                    getString(R.string.login_request_info)
            );
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted: the reply adds fragments at once, which the fragment manager refuses while it
        // is still resuming this one.
        getView().post(this::handlePendingIntent);
    }

    /**
     * Fragment is first attached to the context.
     * @param context - Context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            this.listener = (Listener)context;
        } catch (ClassCastException exception){
            throw new ClassCastException(context.toString() + " must implement PushAcceptFragment.Listener");
        }
    }

    /**
     * Handles creation of this fragment.
     * @param savedInstanceState - Bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        setHasOptionsMenu(true);
    }

    /**
     * Prepares menu option to show extended information about
     * login attempts.
     * @param menu - Menu.
     * @param inflater - Inflater.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.clear();

        inflater.inflate(R.menu.menu_push_notification, menu);
    }

    /**
     * Creates the view.
     * @param inflater - Inflater.
     * @param container - Container.
     * @param savedInstanceState - Previous state.
     * @return View.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_push_accept, container, false);
        // Gets references to UI elements
        TextView providerView = view.findViewById(R.id.provider);
        TextView realmView = view.findViewById(R.id.realm_title);
        TextView userView = view.findViewById(R.id.userid);
        TextView ipView = view.findViewById(R.id.ip);

        Context context = getContext();
        Bundle extras = getArguments();

        if(extras != null) {
            String pushMethod   = extras.getString("type");
            String provider     = extras.getString("provider", "");
            String realm        = extras.getString("realm", "");
            String userid       = extras.getString("user", "");
            String ip           = extras.getString("ip", "");
            boolean tryBiometric = extras.getBoolean("tryBiometric", false);

            if( "PAN".equals(pushMethod) ||
                "BPAN".equals(pushMethod)){
                // Displays P2A buttons
                view.findViewById(R.id.view_p2a_buttons).setVisibility(View.VISIBLE);

                acceptButton = view.findViewById(R.id.btn_accept);
                if (pushMethod.equals("BPAN")) {
                    if(tryBiometric){
                        if (BiometricHelper.isBiometricAvailable(context)) {
                            acceptButton.setText(R.string.use_biometric);
                        }else {
                            applyAcceptIcon(context, acceptButton);
                        }
                    }else{
                        acceptButton.setText(R.string.use_fingerprint);
                    }
                }else{
                    applyAcceptIcon(context, acceptButton);
                }

                Button denyButton = view.findViewById(R.id.btn_deny);

                acceptButton.setOnClickListener(buttonClickListener);
                denyButton.setOnClickListener(buttonClickListener);
            }else if("SPAN".equals(pushMethod)){
                // Displays PS2A buttons
                view.findViewById(R.id.view_ps2a_buttons).setVisibility(View.VISIBLE);

                symbol1Button   = view.findViewById(R.id.btn_symbol_1);
                symbol2Button   = view.findViewById(R.id.btn_symbol_2);
                symbol3Button   = view.findViewById(R.id.btn_symbol_3);
                symbol4Button   = view.findViewById(R.id.btn_symbol_4);

                String[] symbols = extras.getStringArray("symbols");

                if(symbols != null && symbols.length == 4){
                    symbol1Button.setText(symbols[0]);
                    symbol2Button.setText(symbols[1]);
                    symbol3Button.setText(symbols[2]);
                    symbol4Button.setText(symbols[3]);
                }

                Button denyButton = view.findViewById(R.id.btn_did_not_make);

                symbol1Button.setOnClickListener(buttonClickListener);
                symbol2Button.setOnClickListener(buttonClickListener);
                symbol3Button.setOnClickListener(buttonClickListener);
                symbol4Button.setOnClickListener(buttonClickListener);

                denyButton.setOnClickListener(buttonClickListener);
            }

            // Sets data
            providerView.setText(provider);
            setOptionalText(context, realmView, realm, R.drawable.ic_realm);
            setOptionalText(context, userView, userid, R.drawable.ic_user);
            setOptionalText(context, ipView, ip, R.drawable.ic_ip);
        }
        return view;
    }

    /**
     * Fragment is about to be detached from the context.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Handles selection of a menu item.
     * @param item - Menu item.
     * @return True if handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_info){
            this.showInfoDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
