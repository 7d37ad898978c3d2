package app.ui.autocomplete;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ListAdapter;

import androidx.appcompat.widget.d_2;
import androidx.appcompat.widget.f0_2;

import c3.b_2;

import com.google.android.material.textfield.TextInputLayout;

public class AutoCompleteView extends d_2 {
    private final f0_2 dropDownHelper;
    private final AccessibilityManager accessibilityManager;

    public AutoCompleteView(Context context, AttributeSet attrs) {
        this(context, attrs, b_2.b);
    }

    public AutoCompleteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(u3.a_2.c(context, attrs, defStyleAttr, 0), attrs, defStyleAttr);

        Context context2 = getContext();

        // May be null. showDropDown checks for this before using it.
        accessibilityManager = (AccessibilityManager) context2.getSystemService(Context.ACCESSIBILITY_SERVICE);

        dropDownHelper = new f0_2(context2);
        dropDownHelper.J(true);
        dropDownHelper.D(this);
        dropDownHelper.I(2);
        // setAdapter attaches the adapter again, so the popup always shows the current adapter.
        dropDownHelper.p(getAdapter());
        dropDownHelper.L(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A negative position means the click did not come from an adapter row, so the
                // item comes from the helper's v() instead.
                Object item =
                        position < 0 ? dropDownHelper.v() : getAdapter().getItem(position);

                // The text is updated before the listener runs, so the listener sees the chosen
                // value.
                updateText(item);

                AdapterView.OnItemClickListener itemClickListener = getOnItemClickListener();
                if (itemClickListener != null) {
                    // When the click has no row view or position, the listener gets the helper's
                    // view, position and id instead.
                    if (view == null || position < 0) {
                        view = dropDownHelper.y();
                        position = dropDownHelper.x();
                        id = dropDownHelper.w();
                    }

                    itemClickListener.onItemClick(dropDownHelper.h(), view, position, id);
                }

                // The popup is dismissed only after the text and the listener are handled.
                dropDownHelper.dismiss();
            }
        });
    }

    /**
     * Walks up the parents and returns the nearest TextInputLayout, or null if there is none.
     */
    private TextInputLayout getTextInputLayout() {
        TextInputLayout textInputLayout = null;
        ViewParent view = this.getParent();
        while (view != null) {
            if (view instanceof TextInputLayout) {
                textInputLayout = (TextInputLayout) view;
                break;
            }
            view = view.getParent();
        }

        return textInputLayout;
    }

    @Override
    public CharSequence getHint() {
        TextInputLayout textInputLayout = getTextInputLayout();

        // Uses the enclosing layout's hint when that layout exists and its N() is true. Otherwise
        // the view's own hint is used.
        if (textInputLayout != null && textInputLayout.N()) {
            return textInputLayout.getHint();
        } else {
            return super.getHint();
        }
    }

    @Override
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        super.setAdapter(adapter);
        dropDownHelper.p(getAdapter());
    }

    @Override
    public void showDropDown() {
        // With input type 0 and touch exploration on, the helper's a() is called instead of the
        // default drop-down.
        if (this.getInputType() == 0
                && accessibilityManager != null
                && accessibilityManager.isTouchExplorationEnabled()) {
            dropDownHelper.a();
        } else {
            super.showDropDown();
        }
    }

    private void updateText(Object object) {
        // setText(CharSequence, boolean) exists from API 17, and false skips filtering. Older
        // versions detach the adapter around setText so no filtering runs.
        if (Build.VERSION.SDK_INT >= 17) {
            setText(convertSelectionToString(object), false);
        } else {
            ListAdapter adapter = this.getAdapter();
            setAdapter(null);
            setText(convertSelectionToString(object));
            setAdapter(adapter);
        }
    }
}
