/*
 * Shows a consent dialog that cannot be cancelled, whose text links open the user agreement or the
 * privacy policy in OnlyTextActivity. Both buttons carry a ButtonTag, and each click is routed
 * through handleButton by that tag, so changing a tag changes what the same button does. Agreeing
 * notifies the hosting activity, records consent in AppPrefs and closes the dialog. The first
 * disagree only retags the disagree button and reveals a warning; a second press dismisses the
 * dialog and finishes the activity.
 */
package secureauth.android.token.ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.prefs.AppPrefs
import app.text.LinkText
import secureauth.android.token.cn.R

class AcknowledgeDialog(private val activity: Activity) : Dialog(activity) {
    interface Listener {
        fun onAgreed()
    }

    enum class ButtonTag {
        AGREE,
        DISAGREE,
        LEAVE_APP
    }

    private lateinit var agreeButton: Button
    private lateinit var disagreeButton: Button
    /**
     * The cast runs once, when the dialog is constructed, so the Activity passed in must implement
     * Listener or construction throws ClassCastException.
     */
    private val listener: Listener = activity as Listener

    private fun openPolicy(openPrivacy: Boolean) {
        val intent = Intent(context, OnlyTextActivity::class.java)
        intent.putExtra("with_close_button", true)
        // 1 shows the user agreement, 2 the privacy policy
        val pageId = if (openPrivacy) 2 else 1
        intent.putExtra("activity_to_start", pageId)
        activity.startActivity(intent)
    }

    /**
     * Reached only through the AGREE tag; the listener runs first, then the preference is written,
     * and the dialog is dismissed last.
     */
    private fun agree() {
        listener.onAgreed()
        AppPrefs.create(context).setUserAgreed(true)
        dismiss()
    }

    private fun showDisagreeWarning() {
        // Retagging makes the next press of this same button reach the LEAVE_APP branch instead of
        // showing the warning again.
        disagreeButton.tag = ButtonTag.LEAVE_APP

        val warningView = findViewById<TextView>(R.id.warning_text)
        warningView.visibility = View.VISIBLE

        val warningIcon = findViewById<ImageView>(R.id.warning_icon)
        warningIcon.visibility = View.VISIBLE

        // Context.getColor(Int) exists from API 23, so older devices use ContextCompat.
        val textColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            context.getColor(R.color.secureauth_logo_text)
        else
            ContextCompat.getColor(context, R.color.secureauth_logo_text)
        disagreeButton.setTextColor(textColor)
    }

    private fun handleButton(buttonTag: ButtonTag) {
        when (buttonTag) {
            ButtonTag.AGREE -> agree()
            ButtonTag.DISAGREE -> showDisagreeWarning()
            ButtonTag.LEAVE_APP -> {
                // After disagreeing, prohibit to use app.
                dismiss()
                activity.finish()
            }
        }
    }

    override fun onCreate(state: Bundle?) {
        setContentView(R.layout.view_acknowledge_dialog)
        setCanceledOnTouchOutside(false)
        // With cancelling by back press and by outside touch both disabled, the two buttons are
        // the only way out of the dialog.
        setCancelable(false)

        val textView = findViewById<TextView>(R.id.dialog_text)
        LinkText.setLinks(textView,
                Pair(context.getString(R.string.user_agreement),
                        View.OnClickListener { openPolicy(false) }),
                Pair(context.getString(R.string.privacy_policy),
                        View.OnClickListener { openPolicy(true) }))

        agreeButton = findViewById(R.id.agree_button)
        disagreeButton = findViewById(R.id.disagree_button)

        agreeButton.tag = ButtonTag.AGREE
        agreeButton.setOnClickListener { handleButton(it.tag as ButtonTag) }
        disagreeButton.tag = ButtonTag.DISAGREE
        disagreeButton.setOnClickListener { handleButton(it.tag as ButtonTag) }
    }
}
