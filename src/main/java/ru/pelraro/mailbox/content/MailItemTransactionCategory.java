/*
 * Lists the transaction categories a mail item can carry. Each constant overrides abstract methods
 * to supply its own analytics label and its color, drawable and display-name resource IDs.
 * toString returns the analytics label, so logging and string concatenation show the lowercase
 * label rather than the constant name. from maps text back to a constant by uppercasing it in the
 * English locale and comparing it with each constant's name. Every analytics label uppercases to
 * its own constant name, so from(c.toString()) returns c for each constant.
 */
package ru.pelraro.mailbox.content;

import java.util.Locale;
import java.util.NoSuchElementException;

import park.hotm.email.app.R;

public enum MailItemTransactionCategory {
	ORDER {
		@Override
		public String getAnalyticsName() {
			return "order";
		}

		@Override
		public int getColorResId() {
			return R.color.transaction_order;
		}

		@Override
		public int getDrawableResId() {
			return R.drawable.mrk_order;
		}

        @Override
		public String toString() {
			return getAnalyticsName();
		}

		@Override
		public int getNameResourceId() {
			return R.string.transaction_category_order;
		}
	},
	TRAVEL {
		@Override
		public String getAnalyticsName() {
			return "travel";
		}

		@Override
		public int getColorResId() {
			return R.color.transaction_travel;
		}

		@Override
		public int getDrawableResId() {
			return R.drawable.mrk_travels;
		}

        @Override
		public String toString() {
			return getAnalyticsName();
		}

		@Override
		public int getNameResourceId() {
			return R.string.transaction_category_travel;
		}
	},
	FINANCE {
		@Override
		public String getAnalyticsName() {
			return "finance";
		}

		@Override
		public int getColorResId() {
			return R.color.transaction_finance;
		}

		@Override
		public int getDrawableResId() {
			return R.drawable.mrk_finance;
		}

        @Override
		public String toString() {
			return getAnalyticsName();
		}

		@Override
		public int getNameResourceId() {
			return R.string.transaction_category_finance;
		}
	},
	REGISTRATION {
		@Override
		public String getAnalyticsName() {
            return "registration";
		}

		@Override
		public int getColorResId() {
			return R.color.transaction_registration;
		}

		@Override
		public int getDrawableResId() {
			return R.drawable.mrk_registration;
		}

        @Override
		public String toString() {
			return getAnalyticsName();
		}

		@Override
		public int getNameResourceId() {
			return R.string.transaction_category_registration;
		}
	},
	EVENT {
		@Override
		public String getAnalyticsName() {
			return "event";
		}

		@Override
		public int getColorResId() {
			return R.color.transaction_events;
		}

		@Override
		public int getDrawableResId() {
			return R.drawable.mrk_events;
		}

        @Override
		public String toString() {
			return getAnalyticsName();
		}

		@Override
		public int getNameResourceId() {
			return R.string.transaction_category_event;
		}
	},
	FEES {
		@Override
		public String getAnalyticsName() {
			return "fees";
		}

		@Override
		public int getColorResId() {
			return R.color.transaction_fees;
		}

		@Override
		public int getDrawableResId() {
			return R.drawable.mrk_fees;
		}

        @Override
		public String toString() {
			return getAnalyticsName();
		}

		@Override
		public int getNameResourceId() {
			return R.string.transaction_category_fees;
		}
	},
	/**
	 * This constant returns 0 for every resource ID, and 0 is never a valid Android resource.
	 * Callers must check for 0 before loading a color, drawable or string.
	 */
	NO_CATEGORIES {
		@Override
		public String getAnalyticsName() {
			return "no_categories";
		}

		@Override
		public int getColorResId() {
			return 0;
		}

		@Override
		public int getDrawableResId() {
			return 0;
		}

        @Override
        public String toString() {
            return getAnalyticsName();
        }

        @Override
		public int getNameResourceId() {
			return 0;
		}
	};
    /**
     * Lowercase label that matches the constant name once uppercased, for example "fees" for FEES.
     */
    public abstract String getAnalyticsName();

    public abstract int getColorResId();

    public abstract  int getDrawableResId();

    public abstract int getNameResourceId();

    /**
     * Matching ignores case, so "Travel" becomes "TRAVEL" and returns TRAVEL. Locale.ENGLISH keeps
     * the result the same on every device; under a Turkish default locale, for example, the "i" in
     * "registration" would uppercase to a dotted capital and fail to match REGISTRATION.
     */
    public static MailItemTransactionCategory from(String category) {
        // A null argument throws NullPointerException here, before the loop runs.
        String upperC = category.toUpperCase(Locale.ENGLISH);
        for (MailItemTransactionCategory c : MailItemTransactionCategory.values()) {
            if (c.name().equals(upperC)) {
                return c;
            }
        }
        // The message carries the caller's original text, not the uppercased form.
        throw new NoSuchElementException(category);
    }

}
