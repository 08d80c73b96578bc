/*
 * Holds one shared DecimalFormat per length or resolution unit and picks one by unit name. Each
 * format shows at least one integer digit and one fraction digit, and a unit-specific maximum
 * number of fraction digits.
 */
package com.ralletor.bg.core.server.utl;

import java.text.DecimalFormat;

public class UTL_TUnitFormats
{
    public static DecimalFormat MMFormat;
    public static DecimalFormat INFormat;
    public static DecimalFormat CMFormat;
    public static DecimalFormat MILFormat;
    public static DecimalFormat PointFormat;
    public static DecimalFormat PPIFormat;
    public static DecimalFormat PPMMFormat;
    public static DecimalFormat PPCMFormat;
    /**
     * Leading '#' signs do not limit the integer digits. For example, MMFormat prints 1 as "1.0"
     * and 1.23456 as "1.2346", using the default locale's decimal separator.
     */
    static
    {
        MMFormat = new DecimalFormat();
        MMFormat.applyPattern("########0.0###");

        CMFormat = new DecimalFormat();
        CMFormat.applyPattern("#######0.0####");

        INFormat = new DecimalFormat();
        INFormat.applyPattern("########0.0#####");

        MILFormat = new DecimalFormat();
        MILFormat.applyPattern("########0.0##");

        PointFormat = new DecimalFormat();
        PointFormat.applyPattern("#########0.0####");

        PPIFormat = new DecimalFormat();
        PPIFormat.applyPattern("########0.0#####");

        PPMMFormat = new DecimalFormat();
        PPMMFormat.applyPattern("########0.0######");

        PPCMFormat = new DecimalFormat();
        PPCMFormat.applyPattern("########0.0######");

    }

    /**
     * Matches names case-sensitively. Any other name throws IllegalArgumentException, including
     * the lpcm, lpi and lpmm units that UTL_TUnits lists, and a null unit throws
     * NullPointerException. The returned instance is shared, so changing it affects every caller.
     */
    public static DecimalFormat formatForUnit(String unit)
    {
        if(unit.equals(UTL_TUnits.sMM))
        {
            return MMFormat;
        }
        else if(unit.equals(UTL_TUnits.sIN))
        {
            return INFormat;
        }
        else if(unit.equals(UTL_TUnits.sMIL))
        {
            return MILFormat;
        }
        else if(unit.equals(UTL_TUnits.sPPI))
        {
            return PPIFormat;
        }
        else if(unit.equals(UTL_TUnits.sPPCM))
        {
            return PPCMFormat;
        }
        else if(unit.equals(UTL_TUnits.sCM))
        {
            return CMFormat;
        }
        else if(unit.equals(UTL_TUnits.sPT))
        {
            return PointFormat;
        }
        else if(unit.equals(UTL_TUnits.sPPMM))
        {
            return PPMMFormat;
        }
        throw new IllegalArgumentException("Unknown unit " + unit);
    }
}
