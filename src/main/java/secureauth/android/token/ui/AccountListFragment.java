/*
 * Shows the stored accounts in a reorderable list, with a passcode for each account, and reports
 * selection, menu and PIN events to the host activity. A CursorLoader queries the accounts
 * provider in "pos" order. Each cursor is handed to AccountAdapter only after TokenLoader reports
 * its load, and each row's passcode view is built from the TokenLoader entry with the same account
 * id. Selection is kept as a set of account ids, not positions, so it survives reloads and saved
 * state. Selected rows can be dragged by their status icon, and dropping a row writes the new
 * order through AccountStore. A PIN unlock starts a TaskScheduler interval, and rows are rebound
 * when it starts and when it ends.
 */
package secureauth.android.token.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.analytics.AccountAnalytics;
import crypto.CryptorUtil;
import crypto.NotAuthenticatedException;
import app.hash.HashProvider;
import otp.OtpException;
import otp.OtpToken;
import app.pin.PinConfig;
import app.prefs.AppPrefs;
import secureauth.android.token.cn.R;
import secureauth.android.token.provider.AccountStore;
import secureauth.android.token.provider.SecureAuthContract;
import app.support.ClipboardUtil;
import app.support.SessionSettings;
import app.support.TokenLoader;
import task.TaskScheduler;
import app.util2.TextUtil;

/**
 * The host activity must implement Listener, because onAttach casts the context to it.
 * TaskScheduler reports to this fragment only between onStart and onPause.
 */
public class AccountListFragment extends BaseTokenFragment implements PinFragment.Listener, TaskScheduler.Callback {

    /**
     * Set in onAttach and cleared in onDetach, so every callback checks it for null.
     */
    private Listener listener;
    private AccountAdapter adapter;
    private RecyclerView accountList;
    private View emptyView;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Holds the account ids (the "_id" column) of the selected rows, and its size alone decides
     * between one-click mode and multi-selection mode. It is reassigned with a pruned copy each
     * time a load is delivered.
     */
    private HashSet<Long> selectedIds = new HashSet<>();

    /**
     * Swipe and long-press drag are both turned off, so the only way to start a drag is the
     * startDrag call made when the status icon of a selected row is touched.
     */
    private final ItemTouchHelper.Callback touchCallback = new ItemTouchHelper.Callback() {
        @Override
        public boolean isItemViewSwipeEnabled(){
            return false;
        }

        @Override
        public boolean isLongPressDragEnabled(){
            return false;
        }
        // Up and down are allowed for dragging. The start and end swipe flags have no effect while
        // isItemViewSwipeEnabled returns false.
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
        }

        // Only the views move: the cursor rows keep their order until the provider data changes
        // and a new load is delivered.
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            adapter.moveItem((AccountViewHolder) viewHolder, (AccountViewHolder) target);
            return true;
        }

        // Never reached, because swiping is disabled.
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // The persist step runs before the super call. It reads the "pos" of the cursor row
            // now at the dragged view's adapter position and compares it with the "pos" captured
            // at bind time. For example, an account bound with pos 5 that is dropped at adapter
            // position 2, whose row has pos 2, calls updatePosition(5, 2).
            adapter.updatePosition((AccountViewHolder) viewHolder);
            super.clearView(recyclerView, viewHolder);
        }
    };

    /**
     * Each change goes through notifySelectionChanged, so the host hears the new count after every
     * single add or remove.
     */
    private void selectAccount(long id) {
        selectedIds.add(id);
        notifySelectionChanged();
    }

    private void deselectAccount(long id) {
        selectedIds.remove(id);
        notifySelectionChanged();
    }

    private void toggleAccount(long id) {
        if (selectedIds.contains(id)) {
            deselectAccount(id);
        } else {
            selectAccount(id);
        }
    }

    /**
     * The selected positions have to be collected before deselecting, because afterwards
     * selectedIds is empty and no row would match. When refresh is false, no row is redrawn.
     */
    private void clearSelection(boolean refresh) {
        int count = selectedIds.size();
        if (count == 0) {
            return;
        }

        List<Integer> selectedPositions = null;
        if (refresh) {
            selectedPositions = new ArrayList<>(count);

            if (adapter != null) {
                int itemCount = adapter.getItemCount();
                for (int pos = 0; pos < itemCount; pos++) {
                    long accountId = adapter.getItemId(pos);
                    if (selectedIds.contains(accountId)) {
                        selectedPositions.add(pos);
                    }
                }
            }
        }

        // Removing through deselectAccount, and taking a fresh iterator on each pass, avoids
        // changing the set while iterating it. The host is told each count on the way down, for
        // example 3, 2, 1 and then 0.
        while (!selectedIds.isEmpty()) {
            deselectAccount(selectedIds.iterator().next());
        }

        if (refresh) {
            for (int position : selectedPositions) {
                adapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * A long click always selects and never deselects. Once the set is non-empty, later plain
     * clicks toggle rows instead.
     */
    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            boolean result = false;
            if (adapter != null) {
                int position = accountList.getChildAdapterPosition(view);
                long id = adapter.getItemId(position);
                selectAccount(id);
                adapter.notifyItemChanged(position);
                result = true;
            }
            return result;
        }
    };

    /**
     * The array order follows the HashSet iteration order, not the list order.
     */
    private static long[] toLongArray(HashSet<Long> longSet) {
        long[] itemIds = new long[longSet.size()];

        int index = 0;
        for (long id : longSet) {
            itemIds[index] = id;
            ++index;
        }
        return itemIds;
    }

    /**
     * Each holder is bound again whenever the adapter is notified, and that rebind refreshes its
     * click listeners, passcode state and highlight.
     */
    private class AccountViewHolder extends RecyclerView.ViewHolder {
        final TextView iconLetter;
        final TextView nameView;
        final TextView accountNameView;
        final PasscodeView passcodeView;

        /**
         * accountId and sortPosition are copied from the cursor at bind time. sortPosition is the stored
         * "pos" column, not the adapter position.
         */
        long accountId;
        long sortPosition;

        AccountViewHolder(View view) {
            super(view);
            iconLetter = view.findViewById(R.id.icon_letter);
            nameView = view.findViewById(R.id.name);
            accountNameView = view.findViewById(R.id.acc_name);
            passcodeView = view.findViewById(R.id.passcode);
        }

        /**
         * The position is captured at bind time, so after a drag without a rebind it can point to
         * another row.
         */
        void bindClickListeners(final long accountId, final int position) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click position is recorded so that onMaxAttemptsReached can later find
                    // the account whose PIN was being entered.
                    adapter.setSelectedPosition(position);

                    // The view states are set during binding. 1 means a PIN account while no
                    // unlock period runs, 2 means the session sid differs from the account
                    // sid, and 0 covers everything else.
                    if (getSelectedCount() == 0) { // One-click action mode
                        if (passcodeView != null) {
                            switch (passcodeView.getViewState()) {
                                case 0:
                                    passcodeView.showCopied();
                                    ClipboardUtil.copyTextAndNotify(AccountListFragment.this.getActivity(), passcodeView.getPasscode(), false);
                                    break;
                                case 1:
                                    PinDialogFragment.show(AccountListFragment.this.getContext(), AccountListFragment.this, AccountListFragment.this.getFragmentManager());
                                    break;
                                case 2:
                                    showAccount(position);
                                    break;
                            }
                        }
                    } else {    // Multi-selection mode
                        if (adapter != null) {
                            toggleAccount(accountId);
                            adapter.notifyItemChanged(position);
                        }
                    }
                }
            });

            itemView.setOnLongClickListener(longClickListener);
        }

        /**
         * Does nothing when the fragment is detached and has no context.
         */
        void setHighlighted(boolean highlight) {
            Context context = AccountListFragment.this.getContext();
            if (context != null) {
                CardView cardView = (CardView) itemView;
                cardView.setCardBackgroundColor(androidx.core.content.ContextCompat.getColor(context, highlight ? R.color.cardview_selected :  R.color.default_background));
            }
        }
    }

    /**
     * The host is expected to update its action mode or menu from this count.
     */
    private void notifySelectionChanged() {
        if (listener != null) {
            listener.onSelectionChanged(selectedIds.size());
        }
    }

    /**
     * Returns null when there is no adapter or the position has no cursor row. It moves the shared
     * cursor to that row.
     */
    private Bundle getAccountBundle(int position) {
        Bundle bundle = null;
        if (adapter != null) {
            Cursor cursor = adapter.getCursorAt(position);
            if (cursor != null) {
                bundle = AccountStore.cursorToBundle(cursor);
            }
        }
        return bundle;
    }

    private void showAccount(int position) {
        Bundle accountBundle = getAccountBundle(position);
        if (listener != null && accountBundle != null) {
            listener.onAccountDetails(accountBundle);
        }
    }

    /**
     * Loader id 1 is used for this query everywhere in the fragment.
     */
    private final LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The projection comes from AccountProjection, and "pos ASC" makes adapter positions
            // follow the stored sort positions.
            return new androidx.loader.content.CursorLoader(getActivity(), SecureAuthContract.Accounts.CONTENT_URI, AccountProjection.columns, null, null, "pos ASC");
        }

        // Keeps only the ids that still exist in the new cursor. For example, if the selection was
        // {4, 9} and account 9 was deleted, the selection becomes {4}.
        private void retainSelection(Cursor data) {
            HashSet<Long> newSelectedIds = new HashSet<>();

            if (data != null && data.moveToFirst()) {
                do {
                    long accountId = data.getLong(0);
                    if (selectedIds.contains(accountId)) {
                        newSelectedIds.add(accountId);
                    }
                } while (data.moveToNext());
            }

            selectedIds = newSelectedIds;
        }

        // The empty view and the account count are updated at once, but the rows change only when
        // TokenLoader calls onLoaded.
        @Override
        public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, final Cursor data) {

            // The load can arrive before onCreateView or after the view is gone, and in that case
            // the data is ignored.
            if (accountList == null) {
                return;
            }

            if (data == null || data.getCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }

            // Replaces whatever listener TokenLoader held before, so only the most recent load
            // gets swapped in.
            TokenLoader.setListener(new TokenLoader.LoadListener() {
                @Override
                public void onLoaded() {
                    // The listener outlives a list that was replaced (its loader closed data).
                    if (adapter != null && isAdded()) {
                        retainSelection(data);
                        Cursor oldCursor = adapter.swapCursor(data);
                        if (listener != null) {
                            listener.onSelectionChanged(getSelectedCount());
                        }
                        if (!isChangingConfig() && oldCursor == null) {
                            logAccountAnalytics(data);
                        }
                    }
                }
            });

            // Reported straight from the new cursor, even before the adapter holds it.
            if (listener != null) {
                listener.onAccountCountChanged(data != null ? data.getCount() : 0);
            }
        }

        // Drops the adapter's reference so that the released cursor is no longer read.
        @Override
        public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
            adapter.swapCursor(null);
        }
    };

    /**
     * Only runs when a cursor and a context both exist, and it reports the existing accounts and
     * how many are shown.
     */
    private void logAccountAnalytics(Cursor cursor) {
        if (cursor != null) {
            Context context = getContext();
            if (context != null) {
                AccountAnalytics analytics = AccountAnalytics.create(context);
                analytics.logExistingAccounts(context, cursor);
                analytics.logAccountsShown(context, cursor.getCount());
            }
        }
    }

    /**
     * If no loader exists, or it was reset, a new one is created. Otherwise the live loader is
     * destroyed and restarted, which forces a fresh query using these callbacks instead of handing
     * back cached data.
     */
    private <T> void initLoader(int loaderId, Bundle bundle, LoaderManager.LoaderCallbacks<T> callbacks) {
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        androidx.loader.content.Loader loader = loaderManager.getLoader(loaderId);
        if (loader == null || loader.isReset()) {
            loaderManager.initLoader(loaderId, bundle, callbacks);
        } else {
            loaderManager.destroyLoader(loaderId);
            loaderManager.restartLoader(loaderId, bundle, callbacks);
        }
    }

    public static AccountListFragment newInstance() {
        return new AccountListFragment();
    }

    /**
     * Reads rows straight from a single shared cursor. getCursorAt, getItemId, findCursorById and
     * binding all move its position, so a returned cursor has to be read before any other call
     * moves it.
     */
    private class AccountAdapter extends RecyclerView.Adapter<AccountViewHolder> {
        private Cursor cursor;
        /**
         * Not changed by binding or dragging, only by row clicks.
         */
        private int selectedPosition;

        @Override
        public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(AccountListFragment.this.getContext());
            View view = inflater.inflate(R.layout.view_account_list_item, parent, false);
            return new AccountViewHolder(view);
        }

        /**
         * Both IllegalStateExceptions are thrown when a bind happens with no cursor, or at a
         * position the cursor does not have.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onBindViewHolder(final AccountViewHolder holder, int position) {

            if (cursor == null) {
                throw new IllegalStateException("The cursor is not set");
            }
            if (!cursor.moveToPosition(position)) {
                throw new IllegalStateException("Failed to move the cursor to position: " + position);
            }

            // The column indices follow the order of AccountProjection.columns: 0 is "_id", 1
            // "sid", 2 "pos", 3 "name", 6 "otp_period", 7 "otp_len" and 11 "acc_name".
            holder.accountId = cursor.getLong(0);
            holder.sortPosition = cursor.getLong(2);
            String name = cursor.getString(3);
            String accountName = cursor.getString(11);
            int otpPeriod = cursor.getInt(6);
            int otpLength = cursor.getInt(7);
            long accountSid = cursor.getLong(1);

            // An empty or null name leaves the letter icon blank instead of failing on substring.
            String iconLetter = "";

            if (!TextUtil.isEmpty(name)) {
                iconLetter = name.substring(0, 1);
            }

            holder.iconLetter.setText(iconLetter);
            holder.nameView.setText(name);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.nameView.getLayoutParams();

            // Views are recycled, so the centering rule has to be removed again whenever an account
            // name is shown.
            if (TextUtil.isEmpty(accountName)) {
                holder.accountNameView.setVisibility(View.INVISIBLE);
                lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            } else {
                holder.accountNameView.setText(accountName);
                holder.accountNameView.setVisibility(View.VISIBLE);
                lp.removeRule(RelativeLayout.CENTER_VERTICAL);
            }

            long accountId = cursor.getLong(0);

            Context context = AccountListFragment.this.getContext();
            boolean selected = selectedIds.contains(accountId);

            PinConfig pinConfig = null;
            // TokenLoader entries are keyed by the account id as a string. With no entry, the
            // passcode view is not given a token in this bind.
            TokenLoader.TokenEntry tokenEntry = TokenLoader.getInstance().find(String.valueOf(accountId));
            if (tokenEntry != null) {
                try {
                    pinConfig = PinConfig.parse(tokenEntry.getPinConfig());
                    OtpToken otpToken = new OtpToken(tokenEntry.getOtpSeed(), otpPeriod, otpLength, new HashProvider());
                    holder.passcodeView.setToken(otpToken);
                } catch (OtpException e) {
                    e.printStackTrace();
                }
            }

            // Touching the status icon of a selected item starts dragging it.
            holder.passcodeView.setStatusIconOnTouchListener(selected ? createTouchListener(holder) : null);

            // The first matching case wins. A PIN account with no unlock interval running gets
            // state 1 even when its sid differs from the session's, and state 2 is reached only
            // for accounts without that PIN condition.
            if (pinConfig != null && pinConfig.getMaxAttemptsIfPinSet() > 0 && TaskScheduler.getInstance().isIdle()) {
                holder.passcodeView.setState(1, selected);
            } else if (CryptorUtil.getSessionId(context) != accountSid) {
                holder.passcodeView.setState(2, selected);
            } else {
                holder.passcodeView.setState(0, selected);
            }

            // The listeners are bound again on every bind, so they always see the current
            // accountId and the bind-time position.
            holder.bindClickListeners(accountId, position);

            // consumeNewAccountFlag is true once after an account is added: that bind highlights
            // the last row and schedules the refresh that clears the highlight.
            if (position == adapter.getItemCount() - 1 && AppPrefs.create(context).consumeNewAccountFlag()) {
                holder.setHighlighted(true);
                refreshItemLater(position);
            } else {
                holder.setHighlighted(selected);
            }
        }

        /**
         * Returns true to consume the touch once a drag has started. Without an ItemTouchHelper
         * the touch passes through.
         */
        private View.OnTouchListener createTouchListener(final RecyclerView.ViewHolder holder) {
            return new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (itemTouchHelper != null) {
                        itemTouchHelper.startDrag(holder);
                        return true;
                    }
                    return false;
                }
            };
        }

        /**
         * Stops the passcode view, so a recycled row no longer keeps updating for its old account.
         */
        @Override
        public void onViewRecycled(AccountViewHolder holder) {
            holder.passcodeView.stop();
        }

        /**
         * Returns null both when the cursor is unchanged and when the adapter had no cursor
         * before. In either case onLoaded counts it as a first load for analytics. The old cursor
         * is not closed here.
         */
        Cursor swapCursor(Cursor newCursor) {
            Cursor oldCursor = cursor;

            if (newCursor == oldCursor) {
                return null;
            }

            cursor = newCursor;

            // Everything is redrawn because the row count and the order may both have changed.
            notifyDataSetChanged(); // notify observers

            return oldCursor;
        }

        /**
         * Called for each step of a drag, so a row passing three others produces three moves.
         */
        void moveItem(AccountViewHolder from, AccountViewHolder to) {
            notifyItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
        }

        /**
         * Must run before ItemTouchHelper clears the view, while the holder still holds its
         * post-drag adapter position. Nothing is written when the row lands on its own stored
         * position.
         */
        void updatePosition(AccountViewHolder holder) {
            int position = accountList.getChildAdapterPosition(holder.itemView);
            Cursor cursor = getCursorAt(position);
            if (cursor != null) {
                long newPosition = cursor.getLong(2);
                if (newPosition != holder.sortPosition) {
                    Context context = AccountListFragment.this.getContext();

                    // persist
                    AccountStore.updatePosition(context, holder.sortPosition, newPosition);
                }
            }
        }

        /**
         * Zero until the first swap, which keeps the list empty while TokenLoader is still
         * loading.
         */
        @Override
        public int getItemCount() {
            return cursor != null ? cursor.getCount() : 0;
        }

        /**
         * Returns 0 for a position with no cursor row. Because of that, code that compares the
         * result with selectedIds only matches a real account when no account has id 0.
         */
        @Override
        public long getItemId(int position) {
            long id = 0;
            final Cursor c = getCursorAt(position);
            if (c != null) {
                id = c.getLong(0);
            }
            return id;
        }

        /**
         * Meaningful only after a row has been clicked. Before that it is 0.
         */
        int getSelectedPosition() {
            return selectedPosition;
        }

        void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }

        Cursor getCursor() {
            return cursor;
        }

        /**
         * A linear scan that leaves the shared cursor on the matching row and returns it, or
         * returns null if the id is missing or the cursor is empty.
         */
        Cursor findCursorById(long accountId) {
            Cursor accountCursor = null;

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    if (accountId == cursor.getLong(0)) {
                        accountCursor = cursor;
                        break;
                    }
                } while (cursor.moveToNext());
            }

            return accountCursor;
        }

        /**
         * Returns the shared cursor moved to the given position, or null when that position is out
         * of range.
         */
        Cursor getCursorAt(int position) {

            Cursor c = null;
            if (cursor != null && cursor.moveToPosition(position)) {
                c = cursor;
            }
            return c;
        }
    }

    /**
     * Rebinds every visible row, which recomputes each passcode state from the current session and
     * scheduler.
     */
    void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Fails at once with a descriptive ClassCastException if the host activity does not implement
     * Listener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (Listener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AccountListFragment.Listener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * The base class also stores its configuration-change flag in the same bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onActivityCreated. Ids that no longer exist are pruned when the next load arrives.
        outState.putLongArray("selectedAccounts", toLongArray(selectedIds));
    }

    /**
     * The restored ids are added to the current set rather than replacing it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        if (savedInstanceState != null) {
            long[] itemIds = savedInstanceState.getLongArray("selectedAccounts");
            if (itemIds != null) {
                for (long id : itemIds) {
                    selectedIds.add(id);
                }
            }
        }
    }

    /**
     * The options menu is enabled here so that onPrepareOptionsMenu can adjust the items for the
     * selection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // onCreateView restarts this loader again, and onResume calls initLoader again when there
        // is no configuration change.
        initLoader(1, null, loaderCallbacks);
    }

    /**
     * The four list actions are passed to the host as codes 1 to 4 and consumed. Any other item,
     * or any item while no listener is attached, goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if (listener != null) {
            switch (item.getItemId()) {
                case R.id.action_add:
                    listener.onMenuAction(1);
                    break;
                case R.id.action_edit:
                    listener.onMenuAction(2);
                    break;
                case R.id.action_re_enroll:
                    listener.onMenuAction(3);
                    break;
                case R.id.action_delete:
                    listener.onMenuAction(4);
                    break;
                default:
                    result = super.onOptionsItemSelected(item);
                    break;
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * For example, with 0 selected only add and not delete is shown, with 1 selected edit,
     * re-enroll and delete are shown, and with 2 selected only delete is shown.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        int selected = getSelectedCount();

        MenuItem addItem = menu.findItem(R.id.action_add);
        MenuItem editItem = menu.findItem(R.id.action_edit);
        MenuItem reEnrollItem = menu.findItem(R.id.action_re_enroll);
        MenuItem deleteItem = menu.findItem(R.id.action_delete);

        if (addItem != null) {
            addItem.setVisible(selected == 0);
        }

        if (editItem != null) {
            editItem.setVisible(selected == 1);
        }

        if (reEnrollItem != null) {
            reEnrollItem.setVisible(selected == 1);
        }
        if (deleteItem != null) {
            deleteItem.setVisible(selected > 0);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_account_list, menu);
    }

    /**
     * The adapter and ItemTouchHelper are created again with each new view, so they never carry
     * over between view instances.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getActivity().setTitle(getString(R.string.authenticate));

        View root = inflater.inflate(R.layout.fragment_account_list, container, false);

        accountList = root.findViewById(R.id.account_list);
        // Fixed size means RecyclerView does not re-measure itself when items change.
        accountList.setHasFixedSize(true);

        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(RecyclerView.VERTICAL);
        accountList.setLayoutManager(manager);

        adapter = new AccountAdapter();
        accountList.setAdapter(adapter);

        itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(accountList);

        emptyView = root.findViewById(R.id.empty);
        Button connectButton = emptyView.findViewById(R.id.bt_connect_account);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onAddAccount();
                }
            }
        });

        // A restart, not an init, so the new adapter gets a fresh load delivered even if the
        // loader already has data.
        LoaderManager.getInstance(this).restartLoader(1, null, loaderCallbacks);

        return root;
    }

    /**
     * The accounts-shown analytics and the reload run only on a real resume, not after a
     * configuration change.
     */
    @Override
    public void onResume() {

        super.onResume();

        // Skipped during a configuration change. A null cursor makes logAccountAnalytics do nothing.
        if (!isChangingConfig()) {
            logAccountAnalytics(adapter.getCursor());
            initLoader(1, null, loaderCallbacks);
        }
    }

    /**
     * Used for new-account highlighting. The delayed rebind no longer sees the new-account flag,
     * which was consumed, so it sets the highlight from the selection alone.
     */
    private void refreshItemLater(final int positionToUpdate) {

        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                if (adapter != null) {
                    adapter.notifyItemChanged(positionToUpdate);
                }
            }
        };

        // The Handler is bound to the thread that calls this, and the row is redrawn 2000 ms later
        // if the adapter still exists.
        handler.postDelayed(r, 2000);
    }

    /**
     * Starts the unlock interval. While the scheduler is not idle, PIN accounts bind in state 0 or
     * 2 instead of 1.
     */
    @Override
    public void onPinSubmitted(int type, String pin) {
        // The lockout time is in seconds and the scheduler takes milliseconds, so 30 becomes
        // 30000.
        int interval = SessionSettings.getLockoutTime(getContext()) * 1000;
        TaskScheduler.getInstance().schedule(interval, this);

        if (adapter != null) {
            adapter.notifyDataSetChanged(); // refresh all items
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Undone in onPause before its super call.
        TaskScheduler.getInstance().setCallback(this);
    }

    /**
     * Cleared before the base onPause records the configuration-change flag, so scheduler events
     * stop reaching this fragment as soon as it pauses.
     */
    @Override
    public void onPause() {
        TaskScheduler.getInstance().setCallback(null);
        super.onPause();
    }

    /**
     * The interval has ended, so rebinding puts PIN accounts back into state 1.
     */
    @Override
    public void onDone() {
        if (adapter != null) {
            adapter.notifyDataSetChanged(); // refresh all items
        }
    }

    /**
     * Identifies the account from the last clicked row. The bundle is null when no row exists at
     * that position.
     */
    @Override
    public void onMaxAttemptsReached() {
        if (adapter != null) {
            Bundle account = getAccountBundle(adapter.getSelectedPosition());

            if (listener != null) {
                listener.onMaxPinAttemptsReached(account);
            }
        }
    }

    /**
     * Clears the selection and redraws exactly the rows that were selected.
     */
    public void deselectAll() {
        clearSelection(true);
    }

    public int getItemCount() {
        return adapter.getItemCount();
    }

    /**
     * Selected ids with no matching row are skipped, so the result can be shorter than
     * getSelectedCount.
     */
    public Bundle[] getSelectedAccounts() {
        ArrayList<Bundle> accounts = new ArrayList<>(selectedIds.size());

        // The order follows HashSet iteration, not the list order.
        for (long id : selectedIds) {
            Cursor accountCursor = adapter.findCursorById(id);
            if (accountCursor != null) {
                Bundle account = AccountStore.cursorToBundle(accountCursor);
                if (account != null) {
                    accounts.add(account);
                }
            }
        }

        return accounts.toArray(new Bundle[accounts.size()]);
    }

    /**
     * Returns one selected account, chosen by set iteration order rather than by position, or null
     * when nothing is selected or the id has no row.
     */
    public Bundle getFirstSelectedAccount() {
        Bundle account = null;

        if (adapter != null && !selectedIds.isEmpty()) {
            Cursor accountCursor = adapter.findCursorById(selectedIds.iterator().next());
            if (accountCursor != null) {
                account = AccountStore.cursorToBundle(accountCursor);
            }
        }

        return account;
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    // Merges the PIN configuration of every PIN-enabled account that is not selected.
    public String getRemainingPinConfig() {
        // Column 13 is "pin_enable" and column 12 is "pin_config", which is stored encrypted and
        // decrypted here row by row.
        Cursor cursor = adapter.getCursor();
        if (cursor.moveToFirst()) {
            PinConfig merged = new PinConfig();
            do {
                if (cursor.getInt(13) > 0 && !selectedIds.contains(cursor.getLong(0))) {
                    try {
                        // A row that fails to decrypt because of NotAuthenticatedException is left
                        // out of the merge, and the loop goes on with the next row.
                        merged.merge(PinConfig.parse(CryptorUtil.decrypt(getContext(), cursor.getString(12))));
                    } catch (NotAuthenticatedException e) {
                        e.printStackTrace();
                    }
                }
            } while (cursor.moveToNext());
            // Returns the serialized merge even when no row qualified. Null is returned only for
            // an empty cursor.
            return merged.serialize();
        }
        return null;
    }

    /**
     * The index of each column here is the index that onBindViewHolder, getRemainingPinConfig and
     * the id lookups read with getLong and getString, so reordering this list changes what they
     * read.
     */
    private interface AccountProjection {
        String[] columns = {
                "_id",
                "sid",
                "pos",
                "name",
                "url",
                "otp_seed",
                "otp_period",
                "otp_len",
                "enrollment_type",
                "enrolled_on",
                "created",
                "acc_name",
                "pin_config",
                "pin_enable"
        };
    }

    /**
     * Implemented by the host activity.
     */
    public interface Listener {
        void onAddAccount();
        void onMaxPinAttemptsReached(Bundle data);
        void onSelectionChanged(int count);
        void onMenuAction(int id);
        void onAccountDetails(Bundle data);
        void onAccountCountChanged(int count);
    }
}
