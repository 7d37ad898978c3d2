/*
 * Shows the settings screen as a RecyclerView list whose rows depend on state read once in
 * onCreate. CHANGE_PIN appears only when enrollment is complete, FEEDBACK only when an email app
 * exists, and HELP_DESK only when an email app exists and the launching intent carries a help desk
 * address. Each row click goes from SettingAdapter to the lambda set in onCreate, which opens
 * another activity, an email composer or a confirmation dialog. Accounts are removed only after
 * ConfirmDialogFragment calls back onPositive with the matching request code, and the PIN screen's
 * result is relayed to this activity's caller in onActivityResult.
 */
package secureauth.android.token.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.prefs.ResourceIds
import app.support.EmailApps
import app.support.SessionSettings
import app.util2.Logger
import secureauth.android.token.cn.R
import secureauth.android.token.provider.AccountStore
import ui.BaseActivity

class SettingActivity : BaseActivity(), ConfirmDialogFragment.ConfirmDialogListener {

    /**
     * The order of rows on screen comes from the add calls in onCreate, not from the order of this
     * declaration.
     */
    enum class SettingItem {
        FEEDBACK, CHANGE_PIN, HELP_DESK, USER_AGREEMENT, PRIVACY_POLICY, REMOVE_ACCOUNTS
    }

    /**
     * Fills the placeholder in the about_version format string with the literal version text.
     */
    private fun getVersionText(): String = String.format(
        resources.getString(R.string.about_version),
        "1.0.4"
    )

    private fun openHelpDesk() {
        // Reads the address from the extras that started this activity, before the local val named
        // intent shadows that property; a missing address is forwarded as null.
        val extras = intent?.extras
        val email = extras?.getString("help_desk_email")
        val intent = Intent(this, HelpDeskActivity::class.java)
            .putExtra("help_desk_email", email)
        startActivity(intent)
    }

    private fun sendFeedbackEmail() {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:")
            putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.feedback_email)))
            putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_subject))
        }
        // Without this check startActivity would throw ActivityNotFoundException when no app
        // handles mailto:, so in that case the click does nothing.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    private fun openTextPage(openPrivacy: Boolean) {
        val intent = Intent(this, OnlyTextActivity::class.java)
        // 1 shows the user agreement, 2 the privacy policy
        val pageId = if (openPrivacy) 2 else 1
        intent.putExtra("activity_to_start", pageId)
        startActivity(intent)
    }

    private fun openPinSetup(pinConfig: String) {
        val intent = Intent(this, PinActivity::class.java)
        // The PIN screen's result comes back in onActivityResult under SETTING_REQUEST_CODE.
        intent.putExtra("pin_activity_action", 3)
        intent.putExtra("pin_activity_new_pinconfig", pinConfig)
        startActivityForResult(intent, SETTING_REQUEST_CODE)
    }

    private fun confirmRemoveAccounts() {
        ConfirmDialogFragment.show(
            this, CONFIRM_REMOVE_ACCOUNTS, null,
            getString(R.string.confirm_title_delete_accounts),
            getString(R.string.confirm_message_delete_all),
            R.string.delete
        )
    }

    /**
     * Any other request code is ignored; both the accounts and the session state are cleared
     * before finish, so the caller resumes after both are gone.
     */
    override fun onPositive(requestCode: Int, state: Bundle?) {
        if (requestCode == CONFIRM_REMOVE_ACCOUNTS) {
            AccountStore.deleteAll(this)
            SessionSettings.resetState(this)
            finish()
        }
    }

    override fun onNegative(requestCode: Int, state: Bundle?) {
        // ignore
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            SETTING_REQUEST_CODE -> {
                // Every PIN result is passed on to this activity's caller; when resultCode is 2
                // the settings screen also closes, so the caller receives that code at once.
                setResult(resultCode)
                if (resultCode == 2)
                    finish()
            }
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setContentView(R.layout.activity_settings)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // pinConfig stays empty when enrollment is incomplete, and then CHANGE_PIN is never listed. With
        // enrollment complete, it stays empty only if reading the config threw.
        var pinConfig = ""
        val settings = ArrayList<SettingItem>()
        if (SessionSettings.isEnrollmentComplete(this)) {
            settings.add(SettingItem.CHANGE_PIN)
            try {
                pinConfig = SessionSettings.getDecryptedPinConfig(this)
            } catch (ex: Exception) {
                Logger.logError("SettingActivity", ex.message)
            }
        }

        if (EmailApps.hasEmailApp(this)) {
            // If the activity was started without any extras, HELP_DESK is left out even when an
            // email app is present.
            intent?.extras?.let {
                if (it.getString("help_desk_email") != null) {
                    settings.add(SettingItem.HELP_DESK)
                }
            }
            settings.add(SettingItem.FEEDBACK)
        }
        settings.add(SettingItem.USER_AGREEMENT)
        settings.add(SettingItem.PRIVACY_POLICY)
        settings.add(SettingItem.REMOVE_ACCOUNTS)

        // ResourceIds supplies the ids of the list and of the version label instead of R.id.
        val recyclerView = findViewById<RecyclerView>(ResourceIds.settingsListId)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The lambda captures pinConfig as read in onCreate, so later PIN changes are not seen until the
        // activity is recreated.
        recyclerView.adapter = SettingAdapter(settings) { item: SettingItem ->
            when (item) {
                SettingItem.FEEDBACK -> sendFeedbackEmail()
                SettingItem.CHANGE_PIN -> openPinSetup(pinConfig)
                SettingItem.HELP_DESK -> openHelpDesk()
                SettingItem.USER_AGREEMENT -> openTextPage(false)
                SettingItem.PRIVACY_POLICY -> openTextPage(true)
                SettingItem.REMOVE_ACCOUNTS -> confirmRemoveAccounts()
            }
        }
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, LinearLayoutManager.VERTICAL))

        val versionTextView = findViewById<TextView>(ResourceIds.settingsVersionId)
        versionTextView.text = getVersionText()
    }

    private class SettingAdapter(
        private val settings: ArrayList<SettingItem>,
        val listener: (SettingItem) -> Unit
    ) : RecyclerView.Adapter<SettingAdapter.SettingViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingViewHolder {
            // Inflating with attachToRoot false lets RecyclerView add the row itself; the layout's
            // root must be a TextView or the cast throws.
            return SettingViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.view_list_setting_item, parent, false) as TextView)
        }

        override fun getItemCount() = settings.size

        override fun onBindViewHolder(holder: SettingViewHolder, position: Int) {
            val item = settings[position]
            when (item) {
                SettingItem.FEEDBACK -> holder.textView.setText(R.string.settings_send_feedback)
                SettingItem.CHANGE_PIN -> holder.textView.setText(R.string.settings_change_pin)
                SettingItem.HELP_DESK -> holder.textView.setText(R.string.help_desk_title)
                SettingItem.USER_AGREEMENT -> holder.textView.setText(R.string.user_agreement)
                SettingItem.PRIVACY_POLICY -> holder.textView.setText(R.string.privacy_policy)
                SettingItem.REMOVE_ACCOUNTS -> holder.textView.setText(R.string.remove_accounts)
            }
            // The click listener is set again on every bind because a recycled holder may have
            // shown a different item before.
            holder.textView.setOnClickListener { listener(item) }
        }

        class SettingViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)
    }

    companion object {
        /**
         * Kept apart from CONFIRM_REMOVE_ACCOUNTS, which tags the confirmation dialog's callbacks
         * rather than activity results.
         */
        private const val SETTING_REQUEST_CODE = 10
        private const val CONFIRM_REMOVE_ACCOUNTS = 1
    }
}
