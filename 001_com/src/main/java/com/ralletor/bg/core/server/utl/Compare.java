package com.ralletor.bg.core.server.utl;

/**
 *  The order used by SortVector and SortArray. An implementation decides
 *  which types it accepts.
 */
public interface Compare
  {
    /** True when pObj1 sorts before pObj2. */
    public boolean lessThan ( Object pObj1, Object pObj2 );

    /** True when pObj1 sorts before pObj2 or in the same place. */
    public boolean lessThanOrEqual ( Object pObj1, Object pObj2 );
  }
