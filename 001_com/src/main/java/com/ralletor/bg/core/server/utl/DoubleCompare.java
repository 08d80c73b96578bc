/*
 * Orders Double objects by numeric value for Compare users; other argument types throw
 * ClassCastException, and a NaN compares false both ways.
 */
package com.ralletor.bg.core.server.utl;

/**
 * Double objects sort rutines
 */
public class DoubleCompare implements Compare {

    public boolean lessThan(Object anItem1, Object anItem2) {
        return ((Double)anItem1).doubleValue() < ((Double)anItem2).doubleValue();        
    }
 
    public boolean lessThanOrEqual(Object anItem1, Object anItem2) {
        return ((Double)anItem1).doubleValue() <= ((Double)anItem2).doubleValue();        
    }
}
