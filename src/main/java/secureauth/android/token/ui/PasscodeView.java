/*
 * Displays a one-time passcode with a countdown, in one of three display states chosen by an
 * integer: 0 shows the live passcode, 1 a masked placeholder, and 2 an error icon. A TokenTimer
 * calls tickListener, which forwards to onTick; onTick redraws the current state on every tick,
 * and start, stop and refresh drive the same path directly. The child views are looked up in
 * onFinishInflate, so setToken and the state methods need inflation to be finished first. The
 * enabled flag lets showCopied pause tick redraws for two seconds so its message stays visible.
 */
package secureauth.android.token.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import secureauth.android.token.cn.R;

import app.util2.TextUtil;
import androidx.core.content.ContextCompat;
import otp.OtpToken;
import otp.TokenTimer;

public class PasscodeView extends LinearLayout {
    private OtpToken token;
    private TokenTimer countdown;
    private TextView valueText;
    private TextView errorMessage;
    private TextView expiresMessage;
    private ProgressBar progressBar;
    private Handler handler;
    /**
     * When true, the live digits and the countdown are hidden: dashes and a drag-handle icon are
     * shown instead.
     */
    private boolean pinMode;
    /**
     * When false, onTick ignores ticks; showCopied clears it, and its delayed runnable or
     * setState(1 or 2) sets it again.
     */
    private boolean enabled;
    private ImageView stateIcon;

    /**
     * 0 means live passcode, 1 means masked, 2 means error; setState writes it and onTick branches
     * on it.
     */
    private int viewState;
    private TokenTimer.TickListener tickListener = new TokenTimer.TickListener() {
        @Override
        public void onTick(int remaining) {
            PasscodeView.this.onTick(remaining);
        }
    };

    public PasscodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        enabled = true;
        init();
    }

    /**
     * Puts one space at the halfway point, with the shorter half first when the length is odd. For
     * example, "123456" becomes "123 456" and "1234567" becomes "123 4567". An empty string stays
     * empty, so callers pass a non-null string.
     */
    private String splitPasscode(String passcode) {

        int size = passcode.length();

        StringBuilder builder = new StringBuilder();
        if(size>0) {
            builder.append(passcode.substring(0,(size/2)));
            builder.append(" ");
            builder.append(passcode.substring(size/2));
        }
        return builder.toString();
    }

    /**
     * At 10 or fewer seconds, both the number and the bar switch to the alert colour; above 10,
     * they use the normal colours. The null checks let this run before the child views are found.
     */
    private void updateProgress(int remaining) {
        if (remaining <= 10) {
            if (expiresMessage != null) {
                expiresMessage.setText(String.valueOf(remaining));

                expiresMessage.setTextColor(ContextCompat.getColor(getContext(), R.color.timer_alert));
            }
            if (progressBar != null) {
                progressBar.setProgress(remaining);
                progressBar.getProgressDrawable().setColorFilter(
                        ContextCompat.getColor(getContext(), R.color.timer_alert), PorterDuff.Mode.SRC_IN);
            }
        } else {
            if (expiresMessage != null) {
                expiresMessage.setText(String.valueOf(remaining));
                expiresMessage.setTextColor(ContextCompat.getColor(getContext(), R.color.default_text));
            }
            if (progressBar != null) {
                progressBar.setProgress(remaining);
                progressBar.getProgressDrawable().setColorFilter(
                        ContextCompat.getColor(getContext(), R.color.circular_progressbar_startColor), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void init() {
        countdown = new TokenTimer();
        handler = new Handler();
    }

    private void refresh() {
        // Redraws at once from the timer's current value, without waiting for the next tick.
        onTick(countdown.getRemaining());
    }

    private void onTick(int remaining) {
        if (!enabled) return;
        if (viewState == 2) {
            showErrorState();
        } else if (viewState == 1) {
            showMaskedState();
        } else if (viewState == 0) {
            if (token == null) return;

            showPasscodeText(token.getDigits(), token.getPasscode());
            // The timer's value is shown plus one, so a tick reporting 0 shows 1, and a tick
            // reporting 9 shows 10, which already uses the alert colour.
            updateProgress(remaining + 1);
        }
    }

    private void showErrorState() {
        valueText.setVisibility(INVISIBLE);
        errorMessage.setVisibility(VISIBLE);
        expiresMessage.setVisibility(INVISIBLE);
        progressBar.setVisibility(INVISIBLE);
        stateIcon.setVisibility(VISIBLE);
        stateIcon.setImageResource(pinMode ? R.drawable.ic_drag_handle : R.drawable.ic_warning_icon);
    }

    private void showMaskedState() {
        valueText.setVisibility(VISIBLE);
        errorMessage.setVisibility(INVISIBLE);
        expiresMessage.setVisibility(INVISIBLE);
        progressBar.setVisibility(INVISIBLE);
        stateIcon.setVisibility(VISIBLE);
        stateIcon.setImageResource(pinMode ? R.drawable.ic_drag_handle : R.drawable.ic_lock);

        // State 1 reads the passcode length from token, so a token must be set before this state is
        // shown.
        String msg =  TextUtil.repeat(pinMode ? "-" : "\u2022", token.getDigits());

        valueText.setText(splitPasscode(msg));
    }

    private void showPasscodeText(int pinLength, String passcode) {
        valueText.setVisibility(VISIBLE);
        errorMessage.setVisibility(INVISIBLE);
        expiresMessage.setVisibility(pinMode ? INVISIBLE : VISIBLE);
        progressBar.setVisibility(pinMode ? INVISIBLE : VISIBLE);
        stateIcon.setImageResource(R.drawable.ic_drag_handle);
        stateIcon.setVisibility(pinMode ? VISIBLE : INVISIBLE);

        String msg = pinMode ? TextUtil.repeat("-", pinLength) : TextUtil.nullToEmpty(passcode);
        valueText.setText(splitPasscode(msg));
    }

    public String getPasscode() {
        // Returns "" rather than null when no token is set or the token has no passcode.
        return token == null ? "" : TextUtil.nullToEmpty(token.getPasscode());
    }

    public int getViewState() {
        return viewState;
    }

    public void setState(int state, boolean pinMode) {
        this.pinMode = pinMode;
        this.viewState = state;
        switch (state) {

            // In PIN mode, the live digits are never shown, so the timer is stopped and a single
            // redraw draws the dashes; otherwise the timer runs. enabled is not reset here, so a
            // running copied pause still holds.
            case 0:
                if (pinMode) {
                    stop();
                    refresh();
                } else {
                    start();
                }
                break;
            case 1:
            case 2:
                // Setting enabled here makes the masked or error view appear even during the
                // two-second copied pause.
                enabled = true;
                stop();
                refresh();
                break;

        }
    }

    public void showCopied() {
        // Ticks are ignored while the flag is false, so the copied text is not overwritten by the
        // countdown number.
        enabled = false;
        expiresMessage.setVisibility(INVISIBLE);
        progressBar.setVisibility(INVISIBLE);
        stateIcon.setVisibility(INVISIBLE);

        expiresMessage.setVisibility(VISIBLE);
        expiresMessage.setTextColor(ContextCompat.getColor(getContext(), R.color.green));
        expiresMessage.setText(getContext().getString(R.string.passcode_copied));
        // Clearing pending callbacks first means a second copy restarts the full two-second window
        // instead of being cut short by the first one's runnable.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                enabled = true;
            }
        }, 2000L);


    }

    public void start() {
        if (token == null) return;

        // Draws once before starting, so the view is correct before the first timer tick arrives.
        onTick(countdown.getRemaining());
        countdown.start(tickListener);
    }

    public void stop() {
        if (token == null) return;
        countdown.stop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        valueText = findViewById(R.id.passcode_value);
        errorMessage = findViewById(R.id.passcode_error_message);
        expiresMessage = findViewById(R.id.passcode_expires_message);
        progressBar = findViewById(R.id.passcode_progressBar);
        stateIcon = findViewById(R.id.state_icon);
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        // Clicks go to the passcode text only; a listener set before inflation finishes is
        // dropped, because valueText is still null then.
        if (valueText != null)
            valueText.setOnClickListener(l);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setStatusIconOnTouchListener(OnTouchListener l) {

        stateIcon.setOnTouchListener(l);

    }

    public void setToken(OtpToken token) {
        this.token = token;
        if (token != null) {
            // The timer length and the bar maximum both use the token's period, so the bar empties
            // as the countdown ends. A null token leaves both at their earlier values.
            countdown.setDuration(token.getPeriod());
            progressBar.setMax(token.getPeriod());
        }
    }

}
