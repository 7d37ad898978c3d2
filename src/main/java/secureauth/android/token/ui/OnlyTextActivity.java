/*
 * Picks one of two title and text resource pairs from the launching intent's extras, and
 * optionally wires a button that closes the screen.
 */
package secureauth.android.token.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import secureauth.android.token.cn.R;
import ui.BaseActivity;

/**
 * Shows the user agreement ("activity_to_start" 1) or the privacy policy (2). The close button
 * shows only with "with_close_button", as when opened over the agreement dialog.
 */
public class OnlyTextActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_only_text);

        // Any value other than 2, including a missing extra (default 1), selects the user
        // agreement.
        boolean privacy = getIntent().getIntExtra("activity_to_start", 1) == 2;
        setTitle(privacy ? R.string.privacy_policy : R.string.user_agreement);
        TextView text = findViewById(R.id.text);
        text.setText(privacy ? R.string.privacy_policy_text : R.string.user_agreement_text);

        // The close button is only made visible and given a listener when this extra is true;
        // finish then returns to whatever started the screen.
        if (getIntent().getBooleanExtra("with_close_button", false)) {
            View close = findViewById(R.id.close_button);
            close.setVisibility(View.VISIBLE);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
