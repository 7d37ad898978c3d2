/*
 * A Material-themed auto-complete field that keeps its own ListPopupWindow matched to the text
 * view's adapter. It uses that popup for suggestions when the field takes no typed input and touch
 * exploration is on. A click in the popup writes the chosen item's text without refiltering,
 * passes the click to any registered item listener and dismisses the popup. The hint comes from an
 * enclosing TextInputLayout when that layout provides one.
 */
package app.ui.autocomplete;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ListAdapter;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.ListPopupWindow;

import com.google.android.material.R;

import com.google.android.material.textfield.TextInputLayout;

public class AutoCompleteView extends AppCompatAutoCompleteTextView {
    private final ListPopupWindow dropDownHelper;
    private final AccessibilityManager accessibilityManager;

    public AutoCompleteView(Context context, AttributeSet attrs) {
        // Uses Material's autoCompleteTextViewStyle attribute as the default style.
        this(context, attrs, R.attr.autoCompleteTextViewStyle);
    }

    public AutoCompleteView(Context context, AttributeSet attrs, int defStyleAttr) {
        // The theme overlay is applied to the context before super runs, so getContext()
        // afterwards returns the wrapped context used for the service lookup and the popup.
        super(com.google.android.material.theme.overlay.MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, 0), attrs, defStyleAttr);

        Context themedContext = getContext();

        accessibilityManager = (AccessibilityManager) themedContext.getSystemService(Context.ACCESSIBILITY_SERVICE);

        dropDownHelper = new ListPopupWindow(themedContext);
        // A modal popup takes outside touches, stays anchored to this view, and does not need the
        // soft keyboard, so it may cover the keyboard area.
        dropDownHelper.setModal(true);
        dropDownHelper.setAnchorView(this);
        dropDownHelper.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
        // The adapter is often still null here; the setAdapter override keeps the popup in step
        // later.
        dropDownHelper.setAdapter(getAdapter());
        dropDownHelper.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A negative position means the click did not come from an adapter row, so the
                // item comes from the helper's getSelectedItem() instead.
                Object item =
                        position < 0 ? dropDownHelper.getSelectedItem() : getAdapter().getItem(position);

                updateText(item);

                // When the view is null or the position is negative, the helper's current
                // selection supplies the view, position and id, so the listener always gets
                // concrete values.
                AdapterView.OnItemClickListener itemClickListener = getOnItemClickListener();
                if (itemClickListener != null) {
                    if (view == null || position < 0) {
                        view = dropDownHelper.getSelectedView();
                        position = dropDownHelper.getSelectedItemPosition();
                        id = dropDownHelper.getSelectedItemId();
                    }

                    // The listener receives the popup's ListView as its parent view.
                    itemClickListener.onItemClick(dropDownHelper.getListView(), view, position, id);
                }

                dropDownHelper.dismiss();
            }
        });
    }

    /**
     * Walks up the parents to the nearest TextInputLayout and returns null when there is none.
     */
    private TextInputLayout getTextInputLayout() {
        TextInputLayout textInputLayout = null;
        ViewParent parent = this.getParent();
        while (parent != null) {
            if (parent instanceof TextInputLayout) {
                textInputLayout = (TextInputLayout) parent;
                break;
            }
            parent = parent.getParent();
        }

        return textInputLayout;
    }

    @Override
    public CharSequence getHint() {
        TextInputLayout textInputLayout = getTextInputLayout();

        // Uses the enclosing layout's hint when that layout exists and its isProvidingHint() is true. Otherwise
        // the view's own hint is used.
        if (textInputLayout != null && textInputLayout.isProvidingHint()) {
            return textInputLayout.getHint();
        } else {
            return super.getHint();
        }
    }

    @Override
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        super.setAdapter(adapter);
        // Keeps the popup using the same adapter as the text view.
        dropDownHelper.setAdapter(getAdapter());
    }

    @Override
    public void showDropDown() {
        // With input type 0 and touch exploration on, the helper's show() is called instead of the
        // default drop-down.
        if (this.getInputType() == InputType.TYPE_NULL
                && accessibilityManager != null
                && accessibilityManager.isTouchExplorationEnabled()) {
            // Otherwise the standard AutoCompleteTextView drop-down is used.
            dropDownHelper.show();
        } else {
            super.showDropDown();
        }
    }

    private void updateText(Object object) {
        // From API 17, setText(text, false) sets the text without filtering; earlier versions
        // detach the adapter while setting the text and then reattach it, and the popup's adapter
        // follows through the override.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setText(convertSelectionToString(object), false);
        } else {
            ListAdapter adapter = this.getAdapter();
            setAdapter(null);
            setText(convertSelectionToString(object));
            setAdapter((ListAdapter & Filterable) adapter);
        }
    }
}
