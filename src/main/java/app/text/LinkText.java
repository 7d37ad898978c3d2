package app.text;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import kotlin.Pair;

public class LinkText {

    /**
     * Turns the first occurrence of each phrase in the view's current text into a clickable span
     * that runs its listener. A phrase the text does not contain is left alone.
     */
    @SafeVarargs
    public static void setLinks(TextView textView, Pair<String, View.OnClickListener>... links) {
        SpannableString text = new SpannableString(textView.getText());

        for (final Pair<String, View.OnClickListener> link : links) {
            int start = text.toString().indexOf(link.getFirst());
            if (start == -1) {
                continue;
            }

            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    link.getSecond().onClick(widget);
                }
            }, start, start + link.getFirst().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
