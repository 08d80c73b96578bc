package com.dorviza.core.predicate;

import com.ralletor.bg.core.server.bgtypes.BG_IPackable;

/**
 * A condition on the attributes of an object (an ink, a page, ...), kept in a ticket and
 * tested by the task that gets it.
 */
public interface BG_IPredicate extends BG_IPackable {
}
