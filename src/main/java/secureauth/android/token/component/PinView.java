package secureauth.android.token.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.List;

import secureauth.android.token.cn.R;

import androidx.core.content.ContextCompat;

/**
 * Shows one field per pin digit; the digits are typed into a single input field whose text is
 * copied into those fields.
 */
public class PinView extends LinearLayout implements View.OnClickListener {

    public interface OnPinCompleteListener {
        void onPinComplete(String pin, boolean isComplete);
    }

    private List<AppCompatEditText> pinFields;
    private LinearLayout container;
    private EditText inputField;
    private TextView infoView;

    /**
     * Indices into the ATTRS array in init; they must follow its order.
     */
    int pinLengthIndex = 0;
    int infoTextIndex = 1;

    private OnPinCompleteListener listener;

    private String errorText = "";
    private String defaultText = "";

    private boolean showingError = false;

    // The one watcher of the input; each rebuild moves it rather than adding another.
    private final TextWatcher watcher = createWatcher();

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Adds a separator view in the middle of the pin fields if more than 1 digit exists in the pin
     *
     * @param pinLength Integer determining the amount of pin digits
     */
    private void addSeparator(Integer pinLength) {
        if (pinLength > 1) {
            TextView textView =
                    (TextView) LayoutInflater.from(getContext())
                            .inflate(R.layout.component_pin_textview, this, false);
            // Inserted after the fields exist, so the index counts fields: 6 digits puts it after
            // the third, 5 after the second.
            container.addView(textView, pinLength / 2);
        }
    }

    /**
     * Creates a new pin field, adds an on click listener and keeps it in the list of pin fields
     *
     * @return The inflated pin field for the container
     */
    private AppCompatEditText createPinField() {
        AppCompatEditText et =
                (AppCompatEditText) LayoutInflater.from(getContext())
                        .inflate(R.layout.component_pin_edittext, this, false);
        et.setOnClickListener(this);
        pinFields.add(et);
        return et;
    }

    private void rebuildFields(Integer pinLength, boolean showSeparator) {
        if (container == null) {
            return;
        }

        // With a separator the child count is pinLength + 1, so asking for the same length again
        // rebuilds.
        if (this.container.getChildCount() == pinLength) {
            return;
        }

        // The watcher reads pinFields when it runs, so it uses this new list.
        pinFields = new ArrayList<>();
        container.removeAllViews();
        for (int i = 1; i <= pinLength; i++) {
            container.addView(createPinField());
        }

        if (showSeparator) {
            addSeparator(pinLength);
        }

        setupInput(pinLength);
    }

    /**
     * Initializes the view
     * <ul>
     * <li>Inflates the layout
     * <li>Grabs Attributes from the layout file
     * <li>Sets text to info view
     * <li>Finds the container for the pin fields
     * <li>Adds the pin fields to the container
     * </ul>
     *
     * @param context The application's context.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.component_pin_view, this);

        final int[] ATTRS =
                new int[]{R.attr.pinLength, R.attr.infoText};
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);

        // Missing attribute gives 0. When this equals the container's child count, no fields are
        // built and inputField stays null; clear and focusInput check for that.
        Integer pinLength = a.getInteger(pinLengthIndex, 0);
        CharSequence infoText = a.getText(infoTextIndex);
        a.recycle();

        infoView = findViewById(R.id.pin_info_message);
        infoView.setText(infoText);

        container = findViewById(R.id.pin_container);

        rebuildFields(pinLength, false);
    }

    /**
     * Sets up the input that captures the pin and sets a character limit equal to the pin length
     *
     * @param pinLength Integer determining the amount of pin digits
     */
    private void setupInput(int pinLength) {
        inputField = findViewById(R.id.input_text);
        inputField.removeTextChangedListener(watcher);
        inputField.addTextChangedListener(watcher);
        inputField.requestFocus();
        // Caps the input at pinLength characters, one per field.
        inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(pinLength)});
    }

    /**
     * @return the text change listener to use for the input
     */
    private TextWatcher createWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the replaced characters first, then writes the new ones, both bounded by
                // the field count. Deleting the second of "12" gives start 1, before 1, count 0,
                // which empties field 1.
                for (int i = 0; i < before && start + i < pinFields.size(); i++) {
                    pinFields.get(start + i).setText("");
                }
                try {
                    for (int i = 0; i < count && start + i < pinFields.size(); ++i) {
                        pinFields.get(start + i).setText(String.valueOf(s.charAt(start + i)));
                    }
                } catch (IndexOutOfBoundsException e) { }

                // The first edit after showError brings back the default text and colors.
                if (showingError) {
                    showingError = false;
                    showDefault();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null){
                    // Called after every change; isComplete is true only when the text fills every
                    // field, e.g. 4 characters for 4 fields.
                    listener.onPinComplete(s.toString(), s.length() == pinFields.size());
                }
            }
        };
    }

    /**
     * Applies colors for info text view and pin fields
     *
     * @param textColorRes Color resource id used for the textView and the font of the pin fields
     * @param fieldColorRes Color resource id used for the pin fields' backgrounds
     */
    @SuppressLint("RestrictedApi")
    private void applyColors(int textColorRes, int fieldColorRes) {
        Resources res = getResources();
        // Both arguments are color resource ids, not color values.
        int textColor = res.getColor(textColorRes);

        ColorStateList colorStateList = ContextCompat.getColorStateList(getContext(), fieldColorRes);

        infoView.setTextColor(textColor);
        for (int i = 0; i < pinFields.size(); i++) {
            pinFields.get(i).setTextColor(textColor);
            pinFields.get(i).setSupportBackgroundTintList(colorStateList);
        }
    }

    private void showKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Toggles, so a click while the keyboard is shown can hide it.
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Clears the input and requests focus to reset the keyboard
     */
    public void clear() {
        if (inputField != null) {
            // Clearing fires the watcher, which empties the fields and reports an incomplete empty
            // pin.
            inputField.getText().clear();
            inputField.requestFocus();
        }
    }

    /**
     * Applies error text and colors error text view and background
     */
    public void showError() {
        applyColors(R.color.default_text_error, R.color.default_text_error);
        infoView.setText(errorText);
        showingError = true;
    }

    /**
     * Restores default text and colors info text view and backgrounds
     */
    public void showDefault() {
        applyColors(R.color.default_text, R.color.accent_color);
        infoView.setText(defaultText);
    }

    /**
     * Toggles the keyboard when a pin field is clicked
     */
    @Override
    public void onClick(View v) {
        showKeyboard();
    }

    /**
     * Sets the text to display if an error is thrown
     *
     * @param errorText Desired error text to display
     * @return Chainable for this view
     */
    public PinView setErrorText(String errorText) {
        this.errorText = errorText;
        return this;
    }

    /**
     * Sets the default text to set to the PinView
     *
     * @param defaultText Desired default text text to display
     * @return Chainable for this view
     */
    public PinView setDefaultText(String defaultText) {
        this.defaultText = defaultText;
        return this;
    }

    /**
     * Adjusts PIN length to provided value.
     *
     * @param pinLength Desired pin length
     * @param showSeparator whether PIN length separator should be shown
     */
    public void setPinLength(int pinLength, boolean showSeparator) {
        rebuildFields(pinLength, showSeparator);
    }

    public void setPinLength(int pinLength) {
        setPinLength(pinLength, false);
    }

    /**
     * Shows the keyboard for the input, delayed by 100ms.
     */
    public void focusInput() {
        if (inputField != null) {
            // Posted on the view, so the keyboard is requested 100 ms later; nothing is posted
            // while inputField is null.
            inputField.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm =
                            (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }, 100);
        }
    }

    public void setOnPinCompleteListener(OnPinCompleteListener listener) {
        this.listener = listener;
    }

}
