/*
 * Wraps an object with an enabled flag and compares items by the wrapped object's text: equality
 * and hashing ignore case, while the Compare ordering is case-sensitive and puts a null text
 * first.
 */
package com.ralletor.bg.core.server.utl;

/**
 * A class that uses Compare declarations, which are to be used by Sorter to order the items 
 */
public class DisabledComboItem implements Compare {
	public Object obj;
	boolean isEnable;
	
	public DisabledComboItem(Object obj, boolean enabled) {
		this.obj = obj;
		isEnable = enabled;
	}
	public DisabledComboItem(Object obj) {
		this(obj, true);
	}

	public boolean isEnabled() {
		return isEnable;
	}
	public void setEnabled(boolean flag) {
		isEnable = flag;
	}

	@Override
	public String toString() {
		return obj == null ? null : obj.toString();
	}

	@Override
	public boolean equals(Object arg0) {
        if (this == arg0)
            return true;
        if (arg0 == null)
            return false;
        if (getClass() != arg0.getClass())
            return false;
        final DisabledComboItem other = (DisabledComboItem) arg0;
        // Two null wrapped objects are equal; otherwise both texts must match ignoring case, so
        // "Abc" equals "aBC".
        if (obj == null) {
            if (other.obj != null)
                return false;
        } else if (other.obj == null || !obj.toString().equalsIgnoreCase(other.obj.toString()))
            return false;
        return true;
	}

	@Override
	public int hashCode() {
		String s = obj == null ? null : obj.toString();
		if (s == null)
			return 0;
		int h = 0;
		for (int i = 0; i < s.length(); ) {
			int cp = s.codePointAt(i);
			// Folds each code point to upper then lower case, so texts differing only in case hash
			// alike.
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
			i += Character.charCount(cp);
		}
		return h;
	}
	
	@Override
	public boolean lessThan(Object anItem1, Object anItem2) {
		String str1 = ((DisabledComboItem)anItem1).toString();
		String str2 = ((DisabledComboItem)anItem2).toString();

		// The second text is checked first, so for two nulls this returns false while
		// lessThanOrEqual returns true.
		if (str2 == null)
			return false;
		if (str1 == null)
			return true;
		int cmp = str1.compareTo(str2);
		if (cmp < 0)
			return true;
		return false;
	}
	
	@Override
	public boolean lessThanOrEqual(Object anItem1, Object anItem2) {
		String str1 = ((DisabledComboItem)anItem1).toString();
		String str2 = ((DisabledComboItem)anItem2).toString();

		if (str1 == null)
			return true;
		if (str2 == null)
			return false;
		int cmp = str1.compareTo(str2);
		if (cmp <= 0)
			return true;
		return false;
	}
}
