/*
 * Builds one recipient row in code: a column holding a hidden summary line of committed recipients
 * above a single-line suggestion input, with a pick button beside it that takes its own width.
 * Committed recipients live in an ordered list, and every change to that list goes through
 * showRecipients so the summary text and its visibility follow it. Typed text becomes recipients
 * when a suggestion is chosen or the keyboard's Next action fires, and both paths commit before
 * notifying their listener. Listeners are optional fields set after construction; each callback
 * checks for null and passes this whole view, not the inner input.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.addressbook.AddressBookEntry;
import ru.pelraro.utils.address.AddressItem;
import ru.pelraro.utils.address.AddressParser;
import ru.pelraro.view.letterview.EditableLetterView;

/**
 * A recipient field of the compose screen: the recipients added so far (shown as one line of
 * "chips"), an input with address suggestions, and a button that picks an address from the
 * address book. What is still typed in the input counts as recipients too.
 */
public class CompoundLetterView extends LinearLayout implements EditableLetterView {

    public interface ScrollRequestListener {
        void onScrollRequested(CompoundLetterView letterView);
    }

    public interface AddressPickListener {
        void onPickAddress();
    }

    /**
     * Committed recipients in the order added; duplicates are kept, since neither commitInput nor
     * addRecipient checks for them.
     */
    private final List<AddressItem> recipients = new ArrayList<>();
    private final TextView chipsView;
    private final AutoCompleteTextView input;
    private final ImageButton pickButton;
    private AddressPickListener addressPickListener;
    private FocusNextListener focusNextListener;
    private ScrollRequestListener scrollRequestListener;
    private RecipientDropDownListener dropDownListener;
    /**
     * Told of the input's focus changes with this view, not the inner input, as the view argument.
     */
    private OnFocusChangeListener fieldFocusListener;

    public CompoundLetterView(Context context) {
        this(context, null);
    }

    public CompoundLetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(VERTICAL);
        chipsView = new TextView(context);
        chipsView.setVisibility(GONE);
        input = new AutoCompleteTextView(context);
        input.setSingleLine(true);
        // Suggestions open after a single typed character.
        input.setThreshold(1);
        input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // The hint is the content description the super constructor read from the layout
        // attributes; a later setContentDescription does not change it.
        input.setHint(getContentDescription());
        column.addView(chipsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        column.addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Zero width with weight 1 lets the column take whatever the button leaves; when setActive
        // hides the button, the column spans the whole row.
        addView(column, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        pickButton = new ImageButton(context);
        pickButton.setImageResource(android.R.drawable.ic_input_add);
        pickButton.setContentDescription("+");
        addView(pickButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        pickButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (addressPickListener != null) {
                    addressPickListener.onPickAddress();
                }
            }
        });
        input.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Committing first makes the picked suggestion, which the input already shows, a
                // recipient before the listener scrolls.
                commitInput();
                if (dropDownListener != null) {
                    dropDownListener.onRecipientPicked(CompoundLetterView.this);
                }
            }
        });
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true only when a next-field listener took over; false lets the platform
                // run its default Next handling and move focus itself.
                commitInput();
                if (focusNextListener != null) {
                    focusNextListener.onFocusNext(CompoundLetterView.this);
                    return true;
                }
                return false;
            }
        });
        // NewMailHeaderView.apply replaces this listener on its combined Cc/Bcc row, so for that
        // row neither callback below runs.
        input.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && scrollRequestListener != null) {
                    scrollRequestListener.onScrollRequested(CompoundLetterView.this);
                }
                if (fieldFocusListener != null) {
                    fieldFocusListener.onFocusChange(CompoundLetterView.this, hasFocus);
                }
            }
        });
    }

    /** Moves what is typed into the recipients. */
    private void commitInput() {
        // When the text yields no address, empty input included, nothing changes and the text
        // stays for the user to keep editing.
        AddressItem[] typed = AddressParser.parse(input.getText().toString());
        if (typed.length > 0) {
            recipients.addAll(Arrays.asList(typed));
            // Clearing after adding keeps getAddressItems from counting the same address twice.
            input.setText("");
            showRecipients();
        }
    }

    private void showRecipients() {
        // Each item is shown through its toString, joined with ", "; an empty list hides the line
        // so it takes no space.
        chipsView.setText(TextUtils.join(", ", recipients));
        chipsView.setVisibility(recipients.isEmpty() ? GONE : VISIBLE);
    }

    public void setAdapter(ListAdapter adapter) {
        if (adapter == null) {
            // The null cast picks a concrete type for the generic bound of setAdapter; it clears
            // the suggestions.
            input.setAdapter((ArrayAdapter<String>) null);
        } else {
            // Any adapter passed must be an ArrayAdapter, or this cast throws ClassCastException.
            input.setAdapter((ArrayAdapter<?>) adapter);
        }
    }

    public void setAddressBookAdapter(AddressBookEntry entry) {
        input.setAdapter(entry);
    }

    public void setAddressPickListener(AddressPickListener listener) {
        this.addressPickListener = listener;
    }

    @Override
    public void setFocusNextListener(FocusNextListener listener) {
        this.focusNextListener = listener;
    }

    public void setScrollRequestListener(ScrollRequestListener listener) {
        this.scrollRequestListener = listener;
    }

    public void setDropDownListener(RecipientDropDownListener listener) {
        this.dropDownListener = listener;
    }

    public void setOnFieldFocusChangeListener(OnFocusChangeListener listener) {
        this.fieldFocusListener = listener;
    }

    /** An active field offers the address book button. */
    public void setActive(boolean active) {
        pickButton.setVisibility(active ? VISIBLE : GONE);
    }

    public int getScrollOffset() {
        // The summary line sits above the input, so scrolling can allow for its height; zero when
        // hidden, and also zero before the first layout, when getHeight is not yet set.
        return chipsView.getVisibility() == VISIBLE ? chipsView.getHeight() : 0;
    }

    public void setDropDownHeight(int height) {
        input.setDropDownHeight(height);
    }

    public AutoCompleteTextView getInputView() {
        return input;
    }

    public void addRecipient(RecipientEntry recipient) {
        // No duplicate check, and text still typed in the input is left as it is.
        recipients.add(recipient);
        showRecipients();
    }

    /** Puts newEmail where oldEmail stood; nothing when oldEmail is not a recipient. */
    public void replaceRecipient(String oldEmail, String newEmail) {
        // Only the first match is replaced, compared case-sensitively, and the new entry carries
        // no name even if the old one had one.
        for (int i = 0; i < recipients.size(); i++) {
            if (TextUtils.equals(recipients.get(i).getEmail(), oldEmail)) {
                recipients.set(i, new RecipientEntry(newEmail));
                showRecipients();
                return;
            }
        }
    }

    /** The recipients, then whatever is still typed. */
    public List<AddressItem> getAddressItems() {
        // A copy, so callers may change it without touching recipients; typed text is parsed on
        // each call but not committed, so the input still shows it.
        List<AddressItem> items = new ArrayList<>(recipients);
        items.addAll(Arrays.asList(AddressParser.parse(input.getText().toString())));
        return items;
    }

    public String getAddresses() {
        // Uses the same ", " joining as the summary line, over committed and still-typed items.
        return TextUtils.join(", ", getAddressItems());
    }
}
