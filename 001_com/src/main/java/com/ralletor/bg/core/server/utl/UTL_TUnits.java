/*
 * Names the supported length units and the pixel- and line-density units, and converts values
 * within each group. Length conversion passes through mil, thousandths of an inch. Density
 * conversion passes through per-inch values, and pixel and line units convert identically. Each
 * converter lower-cases both unit names and throws IllegalArgumentException for a unit outside its
 * group.
 */
package com.ralletor.bg.core.server.utl;

public class UTL_TUnits
{
    public static final String sMM   = "mm";
    public static final String sIN   = "inch";
    public static final String sMIL  = "mil";
    public static final String sCM   = "cm";
    /**
     * sPPCM is declared on the same line as sPT.
     */
    public static final String sPT   = "point";    public static final String sPPCM = "ppcm";
    public static final String sPPI  = "ppi";
    public static final String sPPMM = "ppmm";

    public static final String sLPCM = "lpcm";
    public static final String sLPI  = "lpi";
    public static final String sLPMM = "lpmm";

    private UTL_TUnits()
    {}

    /**
     * Every known unit; isKnownUnit checks against this list.
     */
    public static final String []sUnits =
    {
        sMM, sIN, sMIL, sCM, sPT,
            sPPCM, sPPI, sPPMM,
        sLPCM, sLPI, sLPMM,
    };

    /**
     * Compares exactly and case-sensitively, so "MM" is unknown here even though the converters
     * accept it after lower-casing.
     */
    public static boolean isKnownUnit(String unit)
    {
        if(unit == null)
        {
            return false;
        }
        for(int i  = 0; i < sUnits.length; i++)
        {
            if(sUnits[i].equals(unit)) return true;
        }
        return false;
    }

    /**
     * The group is chosen from fromUnit alone, so converting a density to a length unit, or the
     * reverse, throws.
     */
    public static double convertValue(double value, String fromUnit, String toUnit)
    {
        String fU = fromUnit.toLowerCase();
        if(fU.equals(sPPCM) || fU.equals(sPPI) || fU.equals(sPPMM) ||
            fU.equals(sLPCM) || fU.equals(sLPI) || fU.equals(sLPMM))
        {
            return convertPixelValue(value, fromUnit, toUnit);
        }
        else
        {
            return convertUnitValue(value, fromUnit, toUnit);
        }
    }

    public static double convertUnitValue(double value, String fromUnit, String toUnit)
    {
        double ret = value;
        String fU = fromUnit.toLowerCase();
        String tU = toUnit.toLowerCase();

        if(fU.equals(tU))
            return ret;

        // intermediate value in mil
        double rmm = 0.0;
        // For example, 25.4 mm gives 2540 / 2.54 = 1000 mil, and 72 points also gives 1000 mil.
        if (fU.equals(sIN))
        {
            rmm = value * 1000;
        }
        else if (fU.equals(sMIL))
        {
            rmm = value;
        }
        else if (fU.equals(sCM))
        {
            rmm = value * 1000.0 / 2.54;
        }
        else if (fU.equals(sMM))
        {
            rmm = value * 100.0 / 2.54;
        }
        else if (fU.equals(sPT))
        {
            rmm = value * 1000 / 72.0;
        }
        else
        {
            throw new IllegalArgumentException("Unknown unit " + fU);
        }

        // Continuing the example, 1000 mil becomes 1 inch, 2.54 cm, 25.4 mm or 72 points.
        if (tU.equals(sIN))
        {
            ret = rmm * 0.001;
        }
        else if (tU.equals(sMIL))
        {
            ret = rmm;
        }
        else if (tU.equals(sCM))
        {
            ret = rmm * 2.54 / 1000.0;
        }
        else if (tU.equals(sMM))
        {
            ret = rmm * 25.4 / 1000.0;
        }
        else if (tU.equals(sPT))
        {
            ret = rmm * 72.0 / 1000.0;
        }
        else
        {
            throw new IllegalArgumentException("Unknown unit " + tU);
        }
        return ret;
    }

    /**
     * Equal names return the value unchanged, even when neither name is a known unit.
     */
    public static double convertPixelValue(double value, String fromUnit, String toUnit)
    {
        double ret = value;
        String fU = fromUnit.toLowerCase();
        String tU = toUnit.toLowerCase();

        if(fU.equals(tU))
            return ret;

        // For example, 10 ppcm gives 25.4 ppi, which gives 1.0 ppmm on the way out.
        double ppi = 0.0;
        if (fU.equals(sPPCM) || fU.equals(sLPCM))
        {
            ppi = value * 2.54;
        }
        else if (fU.equals(sPPMM) || fU.equals(sLPMM))
        {
            ppi = value * 25.4;
        }
        else if (fU.equals(sPPI) || fU.equals(sLPI))
        {
            ppi = value;
        }
        else
        {
            throw new IllegalArgumentException("Unknown unit " + fU);
        }

        if (tU.equals(sPPCM) || tU.equals(sLPCM))
        {
            ret = ppi / 2.54;
        }
        else if (tU.equals(sPPMM) || tU.equals(sLPMM))
        {
            ret = ppi / 25.4;
        }
        else if (tU.equals(sPPI) || tU.equals(sLPI))
        {
            ret = ppi;
        }
        else
        {
            throw new IllegalArgumentException("Unknow unit " + tU);
        }
        return ret;
    }
}
