package secureauth.android.token.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * This custom button puts drawable within the bounds of just the Text instead
 * of the button's offsets. In other words, this custom button centers the drawable
 * within the bounds of just the text together.
 */
public class CenterDrawButton extends AppCompatButton
{
    private Rect textBounds;
    private Rect drawableBounds;

    public CenterDrawButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        textBounds = new Rect();
        drawableBounds = new Rect();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // Text and drawable positions depend on the view width, so they are only recomputed when
        // the layout actually changed.
        if(changed)
        {
            // Get text
            CharSequence text = getText();

            // Determine if text exists
            if(!TextUtils.isEmpty(text))
            {
                // Get text bounds
                getPaint().getTextBounds(text.toString(), 0, text.length(), textBounds);
            }
            // Text does not exist
            else
            {
                // With no text the width is 0, so the drawable ends just left of the content
                // centre.
                textBounds.setEmpty();
            }

            // Determine the width available inside the padding
            int contentSize = getWidth() - (getPaddingLeft() + getPaddingRight());

            // Get drawables
            Drawable[] drawables = getCompoundDrawables();

            // Determine if there is a drawable
            if(drawables[0] != null)
            {
                drawables[0].copyBounds(drawableBounds);

                int horizontalOffset;

                // Determine drawable offset
                horizontalOffset = (contentSize - textBounds.width()) / 2
                        - getCompoundDrawablePadding()
                        - drawableBounds.width();

                // Move the drawable to that position, keeping its top
                drawableBounds.offsetTo(horizontalOffset, drawableBounds.top);
                // Index 0 of getCompoundDrawables() is the left drawable; the others are left
                // where they are.
                drawables[0].setBounds(drawableBounds);
            }
        }
    }

}
